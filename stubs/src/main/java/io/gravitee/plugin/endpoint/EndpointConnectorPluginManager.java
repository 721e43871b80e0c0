// Stand-in for the gateway host's endpoint connector plug-in manager: creates a connector by type from an endpoint's configuration.
package io.gravitee.plugin.endpoint;

import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class EndpointConnectorPluginManager {

    private final Map<String, BiFunction<String, String, BaseEndpointConnector>> factories = new HashMap<>();

    /** Registers a connector plug-in: (endpoint name, configuration) to connector. */
    public void register(String type, BiFunction<String, String, BaseEndpointConnector> factory) {
        factories.put(type, factory);
    }

    public BaseEndpointConnector create(String type, String endpointName, String configuration) {
        BiFunction<String, String, BaseEndpointConnector> factory = factories.get(type);
        return factory == null ? null : factory.apply(endpointName, configuration);
    }
}
