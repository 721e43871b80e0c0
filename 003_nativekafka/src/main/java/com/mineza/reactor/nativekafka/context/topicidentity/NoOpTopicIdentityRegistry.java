/*
 * Answers every lookup by topic name or id with empty and discards every identity put into it, so
 * a connection using it never resolves or remembers any topic identity.
 */
package com.mineza.reactor.nativekafka.context.topicidentity;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;

import java.util.Optional;

import org.apache.kafka.common.Uuid;

public class NoOpTopicIdentityRegistry implements TopicIdentityRegistry {

    @Override
    public Optional<TopicIdentity> findByName(String name) {
        return Optional.empty();
    }

    @Override
    public Optional<TopicIdentity> findById(Uuid id) {
        return Optional.empty();
    }

    @Override
    public void put(TopicIdentity topicIdentity) {}
}
