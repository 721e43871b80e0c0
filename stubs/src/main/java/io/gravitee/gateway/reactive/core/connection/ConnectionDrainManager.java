// Stand-in for the gateway host's connection drain manager.
package io.gravitee.gateway.reactive.core.connection;

public interface ConnectionDrainManager {}
