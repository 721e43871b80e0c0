// Stand-in for the gateway host's deployment context: the components a deployed API may look up.
package io.gravitee.gateway.reactive.core.context;

import java.util.HashMap;
import java.util.Map;

public class DefaultDeploymentContext {

    private final Map<Class<?>, Object> components = new HashMap<>();

    public <T> DefaultDeploymentContext component(Class<T> type, T component) {
        components.put(type, component);
        return this;
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }
}
