// Stand-in for the gateway host's context of one Kafka request and its response.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface KafkaExecutionContext extends NativeExecutionContext {
    KafkaPrincipal principal();

    KafkaConnectionContext connectionContext();

    KafkaRequest request();

    KafkaResponse response();
}
