// Stand-in for the gateway host's context of the records of one Kafka request or response.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface KafkaMessageExecutionContext extends NativeExecutionContext {
    KafkaExecutionContext executionContext();

    KafkaMessageRequest request();

    KafkaMessageResponse response();

    TemplateEngine getTemplateEngine(KafkaMessage message);

    KafkaPrincipal principal();
}
