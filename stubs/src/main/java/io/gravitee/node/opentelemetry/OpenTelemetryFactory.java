// Stand-in for the gateway host's OpenTelemetry factory (passed through only).
package io.gravitee.node.opentelemetry;

public interface OpenTelemetryFactory {}
