// Stand-in for the gateway host's connection drain manager.
package io.gravitee.gateway.reactive.core.connection;

public interface ConnectionDrainManager {
    /** The listener gets the drain time (epoch millis): connections opened up to it are to be drained. */
    String registerListener(java.util.function.Consumer<Long> listener);

    void unregisterListener(String listenerId);
}
