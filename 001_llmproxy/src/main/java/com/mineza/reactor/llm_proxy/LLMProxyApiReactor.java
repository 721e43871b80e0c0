/*
 * Sets up the reactor for LLM proxy APIs, which acts as the default v4 API reactor except in how
 * requests reach endpoints. Endpoint calls go through an LLMInvoker, wrapped in a failover invoker
 * when the API enables failover. The invoker and an entity resolver over the API's declared models
 * are built once in the constructor and shared by every request. prepareExecutionContext then
 * attaches the resolver and a content-type pattern to each request's context. Two reactors compare
 * equal when their APIs do.
 */
package com.mineza.reactor.llm_proxy;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.invoker.HttpEndpointInvoker;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactor;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ApiProcessorChainFactory;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class LLMProxyApiReactor extends DefaultApiReactor {

    /**
     * Alternatives for video, audio and image types, raw binary and PDF, compiled once and shared
     * by all requests.
     */
    private static final String EXCLUDED_CONTENT_TYPES_LLM_PROXY = "video.*|audio.*|image.*|application/octet-stream|application/pdf";
    private static final Pattern EXCLUDED_CONTENT_TYPES_PATTERN = Pattern.compile(EXCLUDED_CONTENT_TYPES_LLM_PROXY);

    /** Resolves the model ids and aliases of the API's endpoints to their entity ids. */
    private final LlmProxyEntityResolver entityResolver;

    public LLMProxyApiReactor(
        Api api,
        DefaultDeploymentContext deploymentContext,
        CompositeComponentProvider componentProvider,
        List<TemplateVariableProvider> ctxTemplateVariableProviders,
        PolicyManager policyManager,
        EntrypointConnectorPluginManager entrypointConnectorPluginManager,
        ApiServicePluginManager apiServicePluginManager,
        EndpointManager endpointManager,
        ResourceLifecycleManager resourceLifecycleManager,
        ApiProcessorChainFactory apiProcessorChainFactory,
        FlowChainFactory platformFlowChainFactory,
        io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory,
        Configuration configuration,
        Node node,
        RequestTimeoutConfiguration requestTimeoutConfiguration,
        ReporterService reporterService,
        AccessPointManager accessPointManager,
        EventManager eventManager,
        HttpAcceptorFactory httpAcceptorFactory,
        TracingContext tracingContext,
        LogGuardService logGuardService,
        ConnectionDrainManager connectionDrainManager
    ) {
        super(
            api,
            deploymentContext,
            componentProvider,
            ctxTemplateVariableProviders,
            policyManager,
            entrypointConnectorPluginManager,
            apiServicePluginManager,
            endpointManager,
            resourceLifecycleManager,
            apiProcessorChainFactory,
            platformFlowChainFactory,
            v4FlowChainFactory,
            configuration,
            node,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            tracingContext,
            logGuardService
        );
        // The router is given the endpoint order declared in the API definition; the delegate is
        // the standard endpoint invoker over the same endpoint manager.
        HttpInvoker llmInvoker = new LLMInvoker(
            endpointManager,
            new HttpEndpointInvoker(endpointManager),
            new ModelRouter(endpointManager, DeclaredEndpointOrder.of(api.getDefinition()))
        );
        // With failover enabled, a failing endpoint is retried on the next one, the model
        // attributes restored before each retry.
        Failover failover = api.getDefinition().getFailover();
        // Overwrites the invoker set up by the parent constructor; a missing failover section
        // counts as disabled, leaving the plain LLM invoker.
        defaultInvoker = failover != null && failover.isEnabled()
            ? new LLMFailoverInvoker(llmInvoker, failover, api.getId(), endpointManager)
            : llmInvoker;
        // Models are read from the definition once, at construction, so the resolver reflects the
        // definition this reactor was built with.
        entityResolver = new LlmProxyEntityResolver(ModelExtractor.extractModels(api.getDefinition()));
    }

    @Override
    protected void prepareExecutionContext(MutableExecutionContext ctx) {
        // The parent's preparation runs first, and the two values below are added on top of it for
        // each request.
        super.prepareExecutionContext(ctx);
        // Each request's context holds this shared pattern under the override key for loggable
        // content types.
        ctx.setInternalAttribute("override.loggable.content.type.pattern", EXCLUDED_CONTENT_TYPES_PATTERN);
        ctx.entityResolver(entityResolver);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LLMProxyApiReactor that = (LLMProxyApiReactor) o;
        // Identity rests on the API alone, so reactors built for equal APIs count as the same in
        // sets and maps; hashCode hashes that same value to keep the contract.
        return api().equals(that.api());
    }

    @Override
    public int hashCode() {
        return Objects.hash(api());
    }
}
