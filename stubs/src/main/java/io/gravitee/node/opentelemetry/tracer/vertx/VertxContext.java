// Stand-in for the gateway host's helper that gives a connection its own Vert.x duplicated context.
package io.gravitee.node.opentelemetry.tracer.vertx;

import io.vertx.core.Context;
import io.vertx.core.internal.ContextInternal;

public final class VertxContext {

    private VertxContext() {}

    public static Context createNewDuplicatedContext(Context context) {
        return ((ContextInternal) context).duplicate();
    }
}
