// Stand-in for the gateway host's base of a node service: start and stop with their lifecycle state.
package io.gravitee.common.service;

import io.gravitee.common.component.Lifecycle;

public abstract class AbstractService<T> {

    protected final LifecycleState lifecycle = new LifecycleState();

    public T start() throws Exception {
        doStart();
        return (T) this;
    }

    public T preStop() throws Exception {
        return (T) this;
    }

    public T stop() throws Exception {
        doStop();
        return (T) this;
    }

    protected void doStart() throws Exception {
        lifecycle.moveToStarted();
    }

    protected void doStop() throws Exception {
        lifecycle.moveToStopped();
    }

    public Lifecycle.State lifecycleState() {
        return lifecycle.state;
    }

    protected static class LifecycleState {

        private volatile Lifecycle.State state = Lifecycle.State.INITIALIZED;

        public void moveToStarted() {
            state = Lifecycle.State.STARTED;
        }

        public void moveToStopped() {
            state = Lifecycle.State.STOPPED;
        }
    }
}
