// Stand-in for the gateway host's tracing context of a deployed API (tracing is off in the stand-in).
package io.gravitee.gateway.opentelemetry;

public class TracingContext {

    private static final TracingContext NOOP = new TracingContext();

    public static TracingContext noop() {
        return NOOP;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isVerbose() {
        return false;
    }

    public void start() {}

    public void stop() {}

    public io.opentelemetry.api.trace.Tracer opentelemetryTracer() {
        return io.opentelemetry.api.OpenTelemetry.noop().getTracer("gateway");
    }
}
