/*
 * Keeps topic identities in memory and indexes each one both by topic name and by topic Uuid, so
 * either key resolves to the same identity object. Both maps are concurrent, so lookups and puts
 * may come from different threads. A put with an existing name or id replaces the earlier entry
 * under that key.
 */
package com.mineza.reactor.nativekafka.context.topicidentity;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.Uuid;

public class DefaultTopicIdentityRegistry implements TopicIdentityRegistry {

    final private Map<String, TopicIdentity> nameIndex;

    final private Map<Uuid, TopicIdentity> idIndex;

    public DefaultTopicIdentityRegistry() {
        this.nameIndex = new ConcurrentHashMap<>();
        this.idIndex = new ConcurrentHashMap<>();
    }

    /**
     * Returns an empty Optional when no identity is registered under this name.
     */
    public Optional<TopicIdentity> findByName(final String name) {
        return Optional.ofNullable(nameIndex.get(name));
    }

    public Optional<TopicIdentity> findById(final Uuid id) {
        return Optional.ofNullable(idIndex.get(id));
    }

    @Override
    public void put(final TopicIdentity topicIdentity) {
        // Identity, id and name must all be non-null, or put throws NullPointerException before
        // touching either map.
        Objects.requireNonNull(topicIdentity);
        Objects.requireNonNull(topicIdentity.id());
        Objects.requireNonNull(topicIdentity.name());
        // reserved ids are never indexed
        if (!Uuid.RESERVED.contains(topicIdentity.id())) {
            nameIndex.put(topicIdentity.name(), topicIdentity);
            idIndex.put(topicIdentity.id(), topicIdentity);
        }
    }
}
