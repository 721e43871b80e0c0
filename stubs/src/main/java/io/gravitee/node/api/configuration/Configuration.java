// Stand-in for the gateway host's node configuration.
package io.gravitee.node.api.configuration;

public interface Configuration {
    <T> T getProperty(String key, Class<T> type, T defaultValue);

    default String getProperty(String key) {
        return getProperty(key, String.class, null);
    }
}
