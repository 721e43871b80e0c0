// Stand-in for the gateway host's tracer factory (passed through only).
package io.gravitee.node.api.opentelemetry;

public interface InstrumenterTracerFactory {}
