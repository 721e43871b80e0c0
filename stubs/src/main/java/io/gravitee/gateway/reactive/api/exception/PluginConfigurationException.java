// Stand-in for the gateway host's error of a plug-in configuration that cannot be read.
package io.gravitee.gateway.reactive.api.exception;

public class PluginConfigurationException extends Exception {

    public PluginConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
