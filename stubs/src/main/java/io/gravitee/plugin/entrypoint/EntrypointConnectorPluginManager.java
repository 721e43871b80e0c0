// Stand-in for the gateway host's entrypoint connector plug-in manager: the connector of each entrypoint type.
package io.gravitee.plugin.entrypoint;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnector;
import java.util.HashMap;
import java.util.Map;

public class EntrypointConnectorPluginManager {

    private final Map<String, EntrypointConnector> connectors = new HashMap<>();

    public void register(String type, EntrypointConnector connector) {
        connectors.put(type, connector);
    }

    public EntrypointConnector get(String type) {
        return connectors.get(type);
    }
}
