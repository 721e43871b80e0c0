// Stand-in for the gateway host's Kafka response.
package io.gravitee.gateway.reactive.api.context.kafka;

import org.apache.kafka.common.requests.AbstractResponse;

public interface KafkaResponse {
    AbstractResponse delegate();
}
