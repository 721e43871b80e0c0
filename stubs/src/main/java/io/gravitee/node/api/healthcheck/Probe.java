// Stand-in for the gateway host's health probe.
package io.gravitee.node.api.healthcheck;

import java.util.concurrent.CompletionStage;

public interface Probe {
    String id();

    default boolean isVisibleByDefault() {
        return true;
    }

    default boolean isRealTime() {
        return false;
    }

    CompletionStage<Result> check();
}
