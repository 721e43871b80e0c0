package com.mineza.reactor.nativekafka.context;

import org.apache.kafka.common.record.Record;

/**
 * A message read from a Kafka record, that tells which of its parts a policy changed.
 */
public interface KafkaMessageInternal {
    boolean hasChanged();

    boolean hasKeyChanged();

    boolean hasContentChanged();

    boolean hasHeadersChanged();

    Record kafkaRecord();
}
