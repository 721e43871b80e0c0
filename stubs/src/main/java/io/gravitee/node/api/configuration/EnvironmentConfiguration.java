// Stand-in for the gateway host's node configuration: the properties of a Spring environment (system properties, then environment variables).
package io.gravitee.node.api.configuration;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

public class EnvironmentConfiguration implements Configuration {

    private final Environment environment;

    public EnvironmentConfiguration() {
        this(new StandardEnvironment());
    }

    public EnvironmentConfiguration(Environment environment) {
        this.environment = environment;
    }

    @Override
    public <T> T getProperty(String key, Class<T> type, T defaultValue) {
        return environment.getProperty(key, type, defaultValue);
    }
}
