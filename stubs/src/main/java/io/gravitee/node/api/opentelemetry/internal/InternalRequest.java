// Stand-in for the gateway host's description of a span to start: its name, kind and attributes.
package io.gravitee.node.api.opentelemetry.internal;

import io.opentelemetry.api.trace.SpanKind;
import java.util.Map;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class InternalRequest {

    private final String name;

    @Builder.Default
    private final SpanKind spanKind = SpanKind.INTERNAL;

    @Builder.Default
    private final Map<String, String> attributes = Map.of();
}
