/*
 * Lets an LLM policy run inside the HTTP policy chain. For the request and response phases, it
 * builds an LLM view of the context and passes it to the matching phase of the wrapped policy. If
 * the exchange lacks the normalized LLM attributes, the phase completes normally after a debug
 * log, and the policy does not run. The message phases are not supported and always return a
 * failing Completable.
 */
package com.mineza.reactor.llm_proxy.llmpolicy;

import com.mineza.reactor.llm_proxy.llmcontext.PivotLlmExecutionContext;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.llm.LlmExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.api.policy.llm.LlmPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.util.function.Function;

import lombok.CustomLog;

import org.jspecify.annotations.NullMarked;

@CustomLog
@NullMarked
public class LlmPolicyAdapter implements HttpPolicy {
    private final LlmPolicy policy;

    public LlmPolicyAdapter(final LlmPolicy policy) {
        this.policy = policy;
    }

    @Override
    public String id() {
        return policy.id();
    }

    @Override
    public Completable onRequest(final HttpPlainExecutionContext ctx) {
        return run(ctx, policy::onRequest);
    }

    @Override
    public Completable onResponse(final HttpPlainExecutionContext ctx) {
        return run(ctx, policy::onResponse);
    }

    /**
     * When the view exists, map runs the phase and returns the policy's own Completable. Otherwise
     * orElseGet builds a Completable that logs only when subscribed, so an unsubscribed chain logs
     * nothing.
     */
    private Completable run(final HttpPlainExecutionContext ctx, final Function<LlmExecutionContext, Completable> phase) {
        return PivotLlmExecutionContext.of(ctx).map(phase)
            .orElseGet(() -> Completable.fromRunnable(
                    () -> ctx.withLogger(log).debug("Skipping llm policy '{}': this exchange carries no normalized llm request", policy.id())
                )
            );
    }

    @Override
    public Completable onMessageRequest(final HttpMessageExecutionContext ctx) {
        // The error is delivered to subscribers rather than thrown at call time.
        return Completable.error(new RuntimeException("Cannot adapt llm policy for message execution"));
    }

    @Override
    public Completable onMessageResponse(final HttpMessageExecutionContext ctx) {
        return Completable.error(new RuntimeException("Cannot adapt llm policy for message execution"));
    }
}
