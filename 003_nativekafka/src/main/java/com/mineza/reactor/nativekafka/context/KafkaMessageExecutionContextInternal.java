package com.mineza.reactor.nativekafka.context;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;

/**
 * The message context of a request or a response, with the reactor's own views of both.
 */
public interface KafkaMessageExecutionContextInternal extends KafkaMessageExecutionContext {
    @Override
    KafkaMessageRequestInternal request();

    @Override
    KafkaMessageResponseInternal response();
}
