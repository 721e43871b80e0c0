// Stand-in for the gateway host's node.
package io.gravitee.node.api;

public interface Node {
    String id();

    String application();

    io.gravitee.common.component.Lifecycle.State lifecycleState();
}
