// Stand-in for the gateway host's tracing context of a deployed API: off (noop), or on with the OpenTelemetry tracer the host gives.
package io.gravitee.gateway.opentelemetry;

public class TracingContext {

    private static final TracingContext NOOP = new TracingContext(null, false);

    private final io.opentelemetry.api.trace.Tracer tracer;
    private final boolean verbose;

    /** Tracing on, through that tracer; verbose adds the spans of phases, flows and policies. */
    public TracingContext(io.opentelemetry.api.trace.Tracer tracer, boolean verbose) {
        this.tracer = tracer;
        this.verbose = verbose;
    }

    public static TracingContext noop() {
        return NOOP;
    }

    public boolean isEnabled() {
        return tracer != null;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void start() {}

    public void stop() {}

    public io.opentelemetry.api.trace.Tracer opentelemetryTracer() {
        return tracer != null ? tracer : io.opentelemetry.api.OpenTelemetry.noop().getTracer("gateway");
    }
}
