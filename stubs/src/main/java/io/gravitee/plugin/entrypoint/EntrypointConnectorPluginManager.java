// Stand-in for the gateway host's entrypoint plug-in manager (passed through only).
package io.gravitee.plugin.entrypoint;

public interface EntrypointConnectorPluginManager {}
