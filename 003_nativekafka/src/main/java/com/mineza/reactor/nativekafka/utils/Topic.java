/*
 * A record with an optional Kafka topic id and an optional name; its generated equals and hashCode
 * compare both components.
 */
package com.mineza.reactor.nativekafka.utils;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseTopic;

/**
 * A topic known by its name, its id or both. Usable as a map key.
 */
public record Topic(Uuid id, String name) {
    public static Topic byName(String name) {
        return new Topic(null, name);
    }

    public static Topic byId(Uuid id) {
        return new Topic(id, null);
    }

    public static Topic fromMetadataResponseTopic(MetadataResponseTopic topic) {
        // The zero UUID counts as no id, like null, so a metadata topic without a real id gives a
        // name-only key equal to byName of the same name.
        Uuid id = topic.topicId() == null || Uuid.ZERO_UUID.equals(topic.topicId()) ? null : topic.topicId();
        return new Topic(id, topic.name());
    }

    public boolean hasId() {
        return id != null;
    }

    public boolean hasName() {
        return name != null;
    }
}
