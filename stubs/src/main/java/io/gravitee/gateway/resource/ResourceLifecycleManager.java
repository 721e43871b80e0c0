// Stand-in for the gateway host's resource lifecycle manager (passed through only).
package io.gravitee.gateway.resource;

public interface ResourceLifecycleManager {
    void start() throws Exception;

    void stop() throws Exception;
}
