package com.mineza.reactor.nativekafka.endpoint;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.reactivex.rxjava3.core.Single;

/**
 * Supplies the managed endpoint for a Kafka connection context.
 */
public interface KafkaEndpointManager {
    Single<ManagedKafkaEndpoint> next(KafkaConnectionContext ctx);
}
