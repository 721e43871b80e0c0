// Stand-in for the gateway host's resource lifecycle manager of an API: the APIs here declare no resources, so nothing is started or stopped.
package io.gravitee.gateway.resource;

public class DefaultResourceLifecycleManager implements ResourceLifecycleManager {

    @Override
    public void start() {}

    @Override
    public void stop() {}
}
