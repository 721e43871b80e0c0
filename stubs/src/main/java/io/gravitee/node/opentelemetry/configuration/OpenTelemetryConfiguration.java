// Stand-in for the gateway host's OpenTelemetry configuration (passed through only).
package io.gravitee.node.opentelemetry.configuration;

public interface OpenTelemetryConfiguration {}
