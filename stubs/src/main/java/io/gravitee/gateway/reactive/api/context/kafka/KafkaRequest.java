// Stand-in for the gateway host's Kafka request.
package io.gravitee.gateway.reactive.api.context.kafka;

import org.apache.kafka.common.requests.AbstractRequest;

public interface KafkaRequest {
    AbstractRequest delegate();
}
