package com.mineza.connector.nativekafka.endpoint.configuration;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Single;

/**
 * Resolves the expressions of an endpoint configuration against a connection.
 */
public class NativeKafkaEndpointConnectorConfigurationEvaluator {

    private final NativeKafkaEndpointConnectorConfiguration configuration;

    public NativeKafkaEndpointConnectorConfigurationEvaluator(NativeKafkaEndpointConnectorConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A bootstrap server list written as an expression ({...}) is evaluated with the context's template engine; a
     * plain list, or no context, leaves the configuration as it is.
     */
    public Single<NativeKafkaEndpointConnectorConfiguration> eval(BaseExecutionContext ctx) {
        return Single.fromCallable(() -> {
            String servers = configuration.getBootstrapServers();
            if (ctx == null || servers == null || !servers.trim().startsWith("{")) {
                return configuration;
            }
            NativeKafkaEndpointConnectorConfiguration evaluated = new NativeKafkaEndpointConnectorConfiguration();
            evaluated.setBootstrapServers(ctx.getTemplateEngine().getValue(servers, String.class));
            return evaluated;
        });
    }
}
