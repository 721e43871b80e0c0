// Stand-in for the gateway host's access point manager.
package io.gravitee.gateway.handlers.accesspoint.manager;

public interface AccessPointManager {
    java.util.List<io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint> getByEnvironmentId(String environmentId);
}
