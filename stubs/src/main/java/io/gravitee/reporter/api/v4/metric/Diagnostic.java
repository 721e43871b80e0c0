// Stand-in for the gateway host's diagnostic of a reported failure.
package io.gravitee.reporter.api.v4.metric;

public record Diagnostic(String key, String message, String componentType, String componentName) {}
