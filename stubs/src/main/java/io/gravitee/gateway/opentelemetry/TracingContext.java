// Stand-in for the gateway host's tracing context of a deployed API (tracing is off in the stand-in).
package io.gravitee.gateway.opentelemetry;

public class TracingContext {

    private static final TracingContext NOOP = new TracingContext();

    public static TracingContext noop() {
        return NOOP;
    }
}
