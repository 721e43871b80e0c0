/*
 * Presents an HTTP plain execution context as an LLM execution context, but only when the exchange
 * already holds an LLM request and an LLM response as internal attributes. Every other context
 * method is forwarded unchanged to the wrapped HTTP context. Only the request and response
 * accessors are answered locally, from the two LLM objects captured when the view is built.
 * Instances can only come from the static factory, which reads the two attributes.
 */
package com.mineza.reactor.llm_proxy.llmcontext;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.gravitee.gateway.reactive.api.context.llm.LlmExecutionContext;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequest;
import io.gravitee.gateway.reactive.api.context.llm.LlmResponse;

import java.util.Optional;

import lombok.experimental.Delegate;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class PivotLlmExecutionContext implements LlmExecutionContext {

    /**
     * Without the exclusion, Lombok would also generate request() and response() returning the
     * HTTP types, which would clash with the LLM overrides below.
     */
    @Delegate(excludes = Exchange.class)
    private final HttpPlainExecutionContext httpContext;
    private final LlmRequest request;
    private final LlmResponse response;

    private PivotLlmExecutionContext(
        final HttpPlainExecutionContext httpContext,
        final LlmRequest request,
        final LlmResponse response
    ) {
        this.httpContext = httpContext;
        this.request = request;
        this.response = response;
    }

    public static Optional<LlmExecutionContext> of(final HttpPlainExecutionContext ctx) {
        var request = ctx.getInternalAttribute("llmproxy.llm.request");
        var response = ctx.getInternalAttribute("llmproxy.llm.response");
        // Both attributes must be present and of the expected types; if either is missing or of
        // another type, the result is empty and no wrapper is built.
        return (request instanceof LlmRequest r && response instanceof LlmResponse s)
            ? Optional.of(new PivotLlmExecutionContext(ctx, r, s))
            : Optional.empty();
    }

    @Override
    public LlmRequest request() {
        return request;
    }

    @Override
    public LlmResponse response() {
        return response;
    }

    // The http request/response accessors are not delegated: the llm ones replace them.
    private interface Exchange {
        HttpPlainRequest request();
        HttpPlainResponse response();
    }
}
