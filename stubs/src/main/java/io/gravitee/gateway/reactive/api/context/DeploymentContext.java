// Stand-in for the gateway host's deployment context: the components a deployed API may look up.
package io.gravitee.gateway.reactive.api.context;

public interface DeploymentContext {
    <T> T getComponent(Class<T> componentClass);
}
