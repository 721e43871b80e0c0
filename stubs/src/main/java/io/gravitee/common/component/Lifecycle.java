// Stand-in for the gateway host's component lifecycle.
package io.gravitee.common.component;

public interface Lifecycle {
    enum State {
        INITIALIZED,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        CLOSED,
    }
}
