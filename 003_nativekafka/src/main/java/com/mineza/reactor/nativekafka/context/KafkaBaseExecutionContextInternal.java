package com.mineza.reactor.nativekafka.context;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * What the connection and the request contexts share: the principal of the connection.
 */
public interface KafkaBaseExecutionContextInternal extends BaseExecutionContext {
    KafkaPrincipal principal();
}
