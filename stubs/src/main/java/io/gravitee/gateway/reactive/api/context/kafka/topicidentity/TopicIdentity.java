// Stand-in for the gateway host's identity of a Kafka topic: its id, its name and where they were learned.
package io.gravitee.gateway.reactive.api.context.kafka.topicidentity;

import org.apache.kafka.common.Uuid;

public record TopicIdentity(Uuid id, String name, Source source) {
    public enum Source {
        BROKER,
    }
}
