// Stand-in for the gateway host's reader of plug-in configurations: JSON text to the plug-in's configuration class.
package io.gravitee.gateway.reactive.api.helper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.reactive.api.exception.PluginConfigurationException;

public class PluginConfigurationHelper {

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public <T> T readConfiguration(Class<T> configurationClass, String configuration) throws PluginConfigurationException {
        try {
            return mapper.readValue(configuration == null || configuration.isBlank() ? "{}" : configuration, configurationClass);
        } catch (Exception e) {
            throw new PluginConfigurationException("Unable to read configuration of " + configurationClass.getName(), e);
        }
    }
}
