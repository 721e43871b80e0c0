// Stand-in for the gateway host's tracing span.
package io.gravitee.node.api.opentelemetry;

public interface Span {
    Span withAttribute(String name, String value);
}
