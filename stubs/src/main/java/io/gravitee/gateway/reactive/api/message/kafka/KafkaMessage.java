// Stand-in for the gateway host's Kafka record seen as a message.
package io.gravitee.gateway.reactive.api.message.kafka;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.Message;
import java.util.Map;

public interface KafkaMessage extends Message {
    Buffer key();

    KafkaMessage key(Buffer key);

    Map<String, Buffer> recordHeaders();

    KafkaMessage putRecordHeader(String name, Buffer value);

    long timestamp();

    String topic();

    int indexPartition();
}
