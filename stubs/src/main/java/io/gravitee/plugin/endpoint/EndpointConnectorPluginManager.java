// Stand-in for the gateway host's endpoint connector plug-in manager: creates a connector by type from an endpoint's configuration.
package io.gravitee.plugin.endpoint;

import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import java.util.HashMap;
import java.util.Map;

public class EndpointConnectorPluginManager {

    /** A connector plug-in: builds the connector of one endpoint of a group from the endpoint's configuration. */
    @FunctionalInterface
    public interface ConnectorFactory {
        BaseEndpointConnector create(String groupName, String endpointName, String configuration);
    }

    private final Map<String, ConnectorFactory> factories = new HashMap<>();

    public void register(String type, ConnectorFactory factory) {
        factories.put(type, factory);
    }

    public BaseEndpointConnector create(String type, String groupName, String endpointName, String configuration) {
        ConnectorFactory factory = factories.get(type);
        return factory == null ? null : factory.create(groupName, endpointName, configuration);
    }
}
