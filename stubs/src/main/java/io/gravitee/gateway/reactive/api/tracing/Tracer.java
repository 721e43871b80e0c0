// Stand-in for the gateway host's tracer: OpenTelemetry spans bound to a Vert.x context.
package io.gravitee.gateway.reactive.api.tracing;

import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

/**
 * In this stub, span requests become OpenTelemetry spans; end and endOnError act only on spans
 * this tracer created, and a parent it did not create gives a root span.
 */
public class Tracer {

    private final io.vertx.core.Context vertxContext;
    private final io.opentelemetry.api.trace.Tracer tracer;

    public Tracer(io.vertx.core.Context vertxContext, io.opentelemetry.api.trace.Tracer tracer) {
        this.vertxContext = vertxContext;
        this.tracer = tracer;
    }

    public Span startRootSpanFrom(InternalRequest request) {
        return start(request, Context.root());
    }

    public Span startSpanWithParentFrom(Span parent, InternalRequest request) {
        Context parentContext = parent instanceof OtelSpan otel ? Context.root().with(otel.delegate) : Context.root();
        return start(request, parentContext);
    }

    public void end(Span span) {
        if (span instanceof OtelSpan otel) {
            otel.delegate.end();
        }
    }

    public void endOnError(Span span, String message) {
        if (span instanceof OtelSpan otel) {
            otel.delegate.setStatus(StatusCode.ERROR, message == null ? "" : message);
            otel.delegate.end();
        }
    }

    public io.vertx.core.Context vertxContext() {
        return vertxContext;
    }

    private Span start(InternalRequest request, Context parent) {
        SpanBuilder builder = tracer.spanBuilder(request.getName()).setParent(parent).setSpanKind(request.getSpanKind());
        request.getAttributes().forEach(builder::setAttribute);
        return new OtelSpan(builder.startSpan());
    }

    private record OtelSpan(io.opentelemetry.api.trace.Span delegate) implements Span {
        @Override
        public Span withAttribute(String name, String value) {
            delegate.setAttribute(name, value);
            return this;
        }
    }
}
