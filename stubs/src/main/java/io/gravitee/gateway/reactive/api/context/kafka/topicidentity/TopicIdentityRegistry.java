// Stand-in for the gateway host's registry of topic identities (name and id) of an API.
package io.gravitee.gateway.reactive.api.context.kafka.topicidentity;

import java.util.Optional;
import org.apache.kafka.common.Uuid;

public interface TopicIdentityRegistry {
    Optional<TopicIdentity> findByName(String name);

    Optional<TopicIdentity> findById(Uuid id);

    void put(TopicIdentity topicIdentity);
}
