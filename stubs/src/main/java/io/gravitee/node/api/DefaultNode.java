// Stand-in for the gateway host's node: its id, application name and lifecycle state, set by whoever runs it.
package io.gravitee.node.api;

import io.gravitee.common.component.Lifecycle;
import java.util.UUID;
import lombok.Setter;

public class DefaultNode implements Node {

    private final String id = UUID.randomUUID().toString();
    private final String application;

    @Setter
    private volatile Lifecycle.State lifecycleState = Lifecycle.State.STARTED;

    public DefaultNode(String application) {
        this.application = application;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String application() {
        return application;
    }

    @Override
    public Lifecycle.State lifecycleState() {
        return lifecycleState;
    }
}
