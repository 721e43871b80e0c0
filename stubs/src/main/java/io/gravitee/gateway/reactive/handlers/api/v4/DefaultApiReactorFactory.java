// Stand-in for the gateway host's v4 API reactor factory: builds, per deployed API, its endpoint manager and its reactor.
package io.gravitee.gateway.reactive.handlers.api.v4;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.dictionary.DictionaryManager;
import io.gravitee.gateway.env.GatewayConfiguration;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.platform.organization.manager.OrganizationManager;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.DefaultEndpointManager;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.flow.resolver.FlowResolverFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.flow.DefaultFlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ApiProcessorChainFactory;
import io.gravitee.gateway.reactive.platform.organization.policy.OrganizationPolicyChainFactoryManager;
import io.gravitee.gateway.reactive.policy.DefaultPolicyManager;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.opentelemetry.InstrumenterTracerFactory;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.node.opentelemetry.configuration.OpenTelemetryConfiguration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.ApplicationContext;

public class DefaultApiReactorFactory {

    protected final ApplicationContext applicationContext;
    protected final Configuration configuration;
    protected final Node node;
    protected final PolicyFactoryManager policyFactoryManager;
    protected final EntrypointConnectorPluginManager entrypointConnectorPluginManager;
    protected final EndpointConnectorPluginManager endpointConnectorPluginManager;
    protected final ApiServicePluginManager apiServicePluginManager;
    protected final RequestTimeoutConfiguration requestTimeoutConfiguration;
    protected final ReporterService reporterService;
    protected final AccessPointManager accessPointManager;
    protected final EventManager eventManager;
    protected final HttpAcceptorFactory httpAcceptorFactory;
    protected final LogGuardService logGuardService;
    protected final ConnectionDrainManager connectionDrainManager;
    /**
     * Always null in this stub, while the gateway's factory builds its processor chain factory
     * from its configuration and services.
     */
    protected final ApiProcessorChainFactory apiProcessorChainFactory = null;

    /**
     * The organization, flow resolver, OpenTelemetry and dictionary arguments are ignored in this
     * stub, while the gateway's factory uses them to build organization flows, flow resolution and
     * tracing.
     */
    public DefaultApiReactorFactory(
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
        ConnectionDrainManager connectionDrainManager
    ) {
        this.applicationContext = applicationContext;
        this.configuration = configuration;
        this.node = node;
        this.policyFactoryManager = policyFactoryManager;
        this.entrypointConnectorPluginManager = entrypointConnectorPluginManager;
        this.endpointConnectorPluginManager = endpointConnectorPluginManager;
        this.apiServicePluginManager = apiServicePluginManager;
        this.requestTimeoutConfiguration = requestTimeoutConfiguration;
        this.reporterService = reporterService;
        this.accessPointManager = accessPointManager;
        this.eventManager = eventManager;
        this.httpAcceptorFactory = httpAcceptorFactory;
        this.logGuardService = logGuardService;
        this.connectionDrainManager = connectionDrainManager;
    }

    public boolean canCreate(Api api) {
        return api.getDefinitionVersion() == DefinitionVersion.V4;
    }

    /** Builds the reactor of an API this factory accepts, with a fresh endpoint manager, policy manager and provider list. */
    public ApiReactor<Api> create(Api api) {
        DefaultEndpointManager endpointManager = new DefaultEndpointManager(api.getDefinition(), endpointConnectorPluginManager);
        PolicyManager policyManager = applicationContext == null
            ? null
            : new DefaultPolicyManager(policyFactoryManager, applicationContext.getBean(PolicyPluginManager.class));
        // every enabled flow of the API runs
        var v4FlowChainFactory = new DefaultFlowChainFactory(DefaultFlowChainFactory.ALL_FLOWS, null);
        // A null component provider, resource lifecycle manager and platform flow chain factory
        // are passed here, whereas the gateway's factory creates these for each API.
        return buildApiReactor(api, new DefaultDeploymentContext(applicationContext), null, new ArrayList<>(), policyManager, endpointManager, null, null, v4FlowChainFactory, logGuardService, connectionDrainManager);
    }

    protected ApiReactor<Api> buildApiReactor(
        Api api,
        DefaultDeploymentContext deploymentContext,
        CompositeComponentProvider componentProvider,
        List<TemplateVariableProvider> ctxTemplateVariableProviders,
        PolicyManager policyManager,
        DefaultEndpointManager endpointManager,
        ResourceLifecycleManager resourceLifecycleManager,
        FlowChainFactory flowChainFactory,
        io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory,
        LogGuardService logGuardService,
        ConnectionDrainManager connectionDrainManager
    ) {
        return new DefaultApiReactor(api, deploymentContext, componentProvider, ctxTemplateVariableProviders, policyManager,
            entrypointConnectorPluginManager, apiServicePluginManager, endpointManager, resourceLifecycleManager, apiProcessorChainFactory,
            flowChainFactory, v4FlowChainFactory, configuration, node, requestTimeoutConfiguration, reporterService, accessPointManager,
            eventManager, httpAcceptorFactory, createTracingContext(api, "API_V4"), logGuardService);
    }

    protected TracingContext createTracingContext(Api api, String serviceName) {
        // Always a no-op context in this stub, so no spans are recorded, unlike the gateway's
        // factory, which builds an OpenTelemetry tracing context when tracing is enabled.
        return TracingContext.noop();
    }
}
