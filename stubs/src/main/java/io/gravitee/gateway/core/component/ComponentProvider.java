// Stand-in for the gateway host's component provider.
package io.gravitee.gateway.core.component;

public interface ComponentProvider {
    <T> T getComponent(Class<T> componentClass);
}
