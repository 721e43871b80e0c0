/*
 * Supplies the gateway's reactors for MCP proxy APIs by extending the default v4 reactor factory.
 * canCreate picks out v4 MCP_PROXY APIs that have an HTTP listener. For those, the overridden
 * buildApiReactor hook assembles an MCPProxyApiReactor from three sources: the arguments it
 * receives, the services held in the parent's inherited fields, and the two services that only
 * this subclass keeps. The flow chain factory it receives is swapped for one that chooses flows by
 * MCP conditions, while the rest of reactor creation is left to the parent.
 */
package com.mineza.reactor.mcp_proxy;

import com.mineza.reactor.mcp_proxy.flow.McpBestMatchFlowSelector;
import com.mineza.reactor.mcp_proxy.flow.selection.McpSelectorConditionFilter;


import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.dictionary.DictionaryManager;
import io.gravitee.gateway.env.GatewayConfiguration;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.platform.organization.manager.OrganizationManager;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.DefaultEndpointManager;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.flow.resolver.FlowResolverFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactorFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.flow.DefaultFlowChainFactory;
import io.gravitee.gateway.reactive.platform.organization.policy.OrganizationPolicyChainFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.opentelemetry.InstrumenterTracerFactory;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.node.opentelemetry.configuration.OpenTelemetryConfiguration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Builds MCPProxyApiReactor for MCP proxy APIs. Every other API type is left to other factories
 * through canCreate.
 */
public class MCPProxyApiReactorFactory extends DefaultApiReactorFactory {

    /**
     * This service is not among the parent's constructor arguments, so it is kept here and passed
     * to every reactor this factory builds; all of those reactors share this one reference.
     */
    private final CacheManager cacheManager;
    /**
     * Like cacheManager, this is held only for buildApiReactor and is given unchanged to each MCP
     * reactor.
     */
    private final EntityResolver entityResolver;

    /**
     * The first twenty-two parameters mirror the parent's constructor in the same order. The last
     * two, the cache manager and the entity resolver, are the MCP reactor's own additions. No
     * argument is checked for null here.
     */
    public MCPProxyApiReactorFactory(
        ApplicationContext applicationContext,
        Configuration configuration,
        Node node,
        PolicyFactoryManager policyFactoryManager,
        EntrypointConnectorPluginManager entrypointConnectorPluginManager,
        EndpointConnectorPluginManager endpointConnectorPluginManager,
        ApiServicePluginManager apiServicePluginManager,
        OrganizationPolicyChainFactoryManager organizationPolicyChainFactoryManager,
        OrganizationManager organizationManager,
        FlowResolverFactory flowResolverFactory,
        RequestTimeoutConfiguration requestTimeoutConfiguration,
        ReporterService reporterService,
        AccessPointManager accessPointManager,
        EventManager eventManager,
        HttpAcceptorFactory httpAcceptorFactory,
        OpenTelemetryConfiguration openTelemetryConfiguration,
        OpenTelemetryFactory openTelemetryFactory,
        List<InstrumenterTracerFactory> instrumenterTracerFactories,
        GatewayConfiguration gatewayConfiguration,
        DictionaryManager dictionaryManager,
        LogGuardService logGuardService,
        ConnectionDrainManager connectionDrainManager,
        CacheManager cacheManager,
        EntityResolver entityResolver
    ) {
        // All dependencies go to the parent unchanged. buildApiReactor later reads them from the
        // inherited fields.
        super(
            applicationContext,
            configuration,
            node,
            policyFactoryManager,
            entrypointConnectorPluginManager,
            endpointConnectorPluginManager,
            apiServicePluginManager,
            organizationPolicyChainFactoryManager,
            organizationManager,
            flowResolverFactory,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            openTelemetryConfiguration,
            openTelemetryFactory,
            instrumenterTracerFactories,
            gatewayConfiguration,
            dictionaryManager,
            logGuardService,
            connectionDrainManager
        );
        // These fields are set only after super returns, since Java requires the parent call to
        // come first. Both fields are final, so they stay fixed for the factory's life.
        this.cacheManager = cacheManager;
        this.entityResolver = entityResolver;
    }

    /**
     * The casts run only after the V4 check passes, because && short-circuits. An API with no
     * listeners, or with only non-HTTP listeners, is refused.
     */
    @Override
    public boolean canCreate(Api api) {
        // Only accept MCP_PROXY type with v4 definition and HTTP listener
        return (
            api.getDefinitionVersion() == DefinitionVersion.V4 &&
            ((io.gravitee.definition.model.v4.Api) api.getDefinition()).getType() == ApiType.MCP_PROXY &&
            ((io.gravitee.definition.model.v4.Api) api.getDefinition())
                .getListeners()
                .stream()
                .anyMatch(listener -> listener.getType() == ListenerType.HTTP)
        );
    }

    /**
     * Overrides the parent hook so each accepted API gets an MCPProxyApiReactor. Shared services
     * are taken from the factory's own fields. The API's flows are kept by MCP method and not
     * chosen by path, so the v4 flow chain factory handed on is built with the MCP condition filter
     * and best-match selector.
     */
    @Override
    protected ApiReactor<Api> buildApiReactor(
        Api api,
        DefaultDeploymentContext deploymentContext,
        CompositeComponentProvider componentProvider,
        List<TemplateVariableProvider> ctxTemplateVariableProviders,
        PolicyManager policyManager,
        DefaultEndpointManager endpointManager,
        ResourceLifecycleManager resourceLifecycleManager,
        FlowChainFactory legacyFlowChainFactory,
        io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory,
        LogGuardService logGuardService,
        ConnectionDrainManager connectionDrainManager
    ) {
        // The arguments are positional, so their order must match the reactor's constructor. The
        // plugin managers, apiProcessorChainFactory, configuration, node, timeouts, reporter,
        // access points, events and acceptor come from inherited fields, while logGuardService and
        // connectionDrainManager come from this method's parameters. Each call creates a fresh
        // flow chain factory with its own MCP condition filter and best-match selector, so no two
        // reactors share them. It also creates a tracing context labelled API_V4_MCP_PROXY for
        // this API.
        return new MCPProxyApiReactor(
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
            legacyFlowChainFactory,
            new DefaultFlowChainFactory(new McpSelectorConditionFilter(), new McpBestMatchFlowSelector()),
            configuration,
            node,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            createTracingContext(api, "API_V4_MCP_PROXY"),
            logGuardService,
            connectionDrainManager,
            cacheManager,
            entityResolver
        );
    }
}
