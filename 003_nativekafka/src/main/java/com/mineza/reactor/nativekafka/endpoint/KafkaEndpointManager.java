package com.mineza.reactor.nativekafka.endpoint;

import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.reactivex.rxjava3.core.Single;

/**
 * Supplies the managed endpoint for a Kafka connection context.
 */
public interface KafkaEndpointManager {
    Single<ManagedEndpoint> next(KafkaConnectionContext ctx);

    /** The endpoint that ApiVersions are negotiated with, for the API as deployed. */
    Single<ManagedEndpoint> forApiVersions(DeploymentContext deploymentContext);

    /** Releases what the endpoints hold once the API stops. */
    default void close() {}
}
