/*
 * Extends the gateway failover invoker so each retry starts from the model selection the client
 * asked for. Once the base snapshot is captured, the requested model and any model override are
 * copied into internal attributes. Before each retry they are written back, and then the base
 * restore runs.
 */
package com.mineza.reactor.llm_proxy;

import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.failover.FailoverInvoker;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.reactivex.rxjava3.core.Completable;

import java.util.concurrent.atomic.AtomicReference;

/** {@link FailoverInvoker} that pins the endpoint-resolution attributes across retries. */
public class LLMFailoverInvoker extends FailoverInvoker {

    public LLMFailoverInvoker(
            HttpInvoker delegate, Failover failoverConfiguration, String apiId, EndpointManager endpointManager) {
        super(delegate, failoverConfiguration, apiId, endpointManager);
    }

    @Override
    protected Completable captureRequestState(
            HttpExecutionContext ctx, AtomicReference<RequestSnapshot> snapshotReference) {
        // Runs only after the base capture completes, so the copies reflect the request as it
        // stood before the first attempt.
        return super.captureRequestState(ctx, snapshotReference).doOnComplete(() -> {
            ctx.setInternalAttribute(
                    "llmproxy.force.next", failoverConfiguration.isForceNextEndpointOnFailure());

            String targetedModel = AttributesUtils.getAttributeOrEmpty(ctx, "llmproxy.model");
            String targetedEndpoint = failoverConfiguration.isForceNextEndpointOnFailure()
                    ? AttributesUtils.getAttributeOrEmpty(ctx, "gravitee.attribute.request.endpoint")
                    : "";
            // When no model attribute is set, falls back to the requested endpoint with one
            // trailing ':' removed, e.g. "azure:" becomes "azure"; without forced next-endpoint
            // that fallback is "".
            ctx.setInternalAttribute(
                    "llmproxy.model.original",
                    targetedModel.isBlank() ? AttributesUtils.chompEndpoint(targetedEndpoint) : targetedModel);
            ctx.setInternalAttribute(
                    "llmproxy.model.override.original", ctx.getAttribute("llmproxy.model.override"));
        });
    }

    @Override
    protected void restoreContextState(HttpExecutionContext ctx, RequestSnapshot snapshot) {
        ctx.setAttribute("llmproxy.model", ctx.getInternalAttribute("llmproxy.model.original"));
        Object originalOverride = ctx.getInternalAttribute("llmproxy.model.override.original");
        // A null copy means no override existed at capture time, so any override set by a failed
        // attempt is removed.
        if (originalOverride == null) {
            ctx.removeAttribute("llmproxy.model.override");
        } else {
            ctx.setAttribute("llmproxy.model.override", originalOverride);
        }
        super.restoreContextState(ctx, snapshot);
    }
}
