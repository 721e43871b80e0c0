// Stand-in for the gateway host's node configuration.
package io.gravitee.node.api.configuration;

public interface Configuration {
    <T> T getProperty(String key, Class<T> type, T defaultValue);
}
