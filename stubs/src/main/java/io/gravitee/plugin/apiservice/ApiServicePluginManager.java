// Stand-in for the gateway host's API service plug-in manager (passed through only).
package io.gravitee.plugin.apiservice;

public interface ApiServicePluginManager {}
