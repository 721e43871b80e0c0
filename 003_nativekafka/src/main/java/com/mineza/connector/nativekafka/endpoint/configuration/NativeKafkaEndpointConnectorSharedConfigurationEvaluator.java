package com.mineza.connector.nativekafka.endpoint.configuration;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Single;

/**
 * Resolves the shared configuration of an endpoint group for a connection. The security settings hold no
 * expression, so the configuration is given as it is.
 */
public class NativeKafkaEndpointConnectorSharedConfigurationEvaluator {

    private final NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration;

    public NativeKafkaEndpointConnectorSharedConfigurationEvaluator(NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration) {
        this.sharedConfiguration = sharedConfiguration;
    }

    public Single<NativeKafkaEndpointConnectorSharedConfiguration> eval(BaseExecutionContext ctx) {
        return Single.just(sharedConfiguration);
    }
}
