// Stand-in for the gateway host's deployment context: the components a deployed API may look up.
package io.gravitee.gateway.reactive.core.context;

import java.util.HashMap;
import java.util.Map;
import org.springframework.context.ApplicationContext;

public class DefaultDeploymentContext implements io.gravitee.gateway.reactive.api.context.DeploymentContext {

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final ApplicationContext applicationContext;

    public DefaultDeploymentContext() {
        this(null);
    }

    /** Components not set on this context are looked up among the gateway's beans. */
    public DefaultDeploymentContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public <T> DefaultDeploymentContext component(Class<T> type, T component) {
        components.put(type, component);
        return this;
    }

    @Override
    public <T> T getComponent(Class<T> type) {
        Object component = components.get(type);
        if (component == null && applicationContext != null) {
            return applicationContext.getBeanProvider(type).getIfAvailable();
        }
        return type.cast(component);
    }
}
