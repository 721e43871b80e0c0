// Stand-in for the gateway host's v4 HTTP API reactor: prepares each request's context, calls the invoker, turns failures into the response.
package io.gravitee.gateway.reactive.handlers.api.v4;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnector;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.invoker.HttpEndpointInvoker;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChain;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ApiProcessorChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ProcessorChain;
import io.gravitee.gateway.reactive.handlers.api.v4.security.DefaultHttpSecurityChain;
import io.gravitee.gateway.reactive.handlers.api.v4.security.HttpSecurityChain;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.handler.HttpAcceptor;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultApiReactor implements ApiReactor<Api> {

    protected final Api api;
    protected final EndpointManager endpointManager;
    protected final Configuration configuration;
    protected final EntrypointConnectorPluginManager entrypointConnectorPluginManager;
    protected HttpInvoker defaultInvoker;

    // The host's chains; in the stand-in each completes at once.
    private static final ProcessorChain NO_PROCESSORS = (ctx, phase) -> Completable.complete();
    private static final FlowChain NO_FLOWS = (ctx, phase) -> Completable.complete();
    protected final io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory;
    protected ProcessorChain beforeHandleProcessors = NO_PROCESSORS;
    protected ProcessorChain beforeSecurityChainProcessors = NO_PROCESSORS;
    protected ProcessorChain beforeApiExecutionProcessors = NO_PROCESSORS;
    protected ProcessorChain afterApiExecutionProcessors = NO_PROCESSORS;
    protected ProcessorChain onErrorProcessors = NO_PROCESSORS;
    protected ProcessorChain afterHandleProcessors = NO_PROCESSORS;
    protected FlowChain organizationFlowChain = NO_FLOWS;
    protected FlowChain apiPlanFlowChain = NO_FLOWS;
    protected FlowChain apiFlowChain;
    protected final HttpSecurityChain httpSecurityChain;
    /**
     * Never incremented or read in this stub; the gateway's reactor counts requests in flight here
     * so that stopping can wait for them to finish.
     */
    protected final AtomicInteger pendingRequests = new AtomicInteger();
    protected final List<HttpAcceptor> httpAcceptors = new ArrayList<>();

    public DefaultApiReactor(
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
        LogGuardService logGuardService
    ) {
        this.api = api;
        this.endpointManager = endpointManager;
        this.configuration = configuration;
        this.entrypointConnectorPluginManager = entrypointConnectorPluginManager;
        this.v4FlowChainFactory = v4FlowChainFactory;
        // The deployment context, component provider, template variable providers, processor chain
        // factory, platform flow chain factory and tracing context passed in are ignored here,
        // whereas the gateway's reactor builds its chains and tracing from them.
        this.httpSecurityChain = new DefaultHttpSecurityChain(api.getDefinition().getPlans());
        this.apiFlowChain = v4FlowChainFactory == null || policyManager == null
            ? NO_FLOWS
            : v4FlowChainFactory.createFlowChain(api.getDefinition().getFlows(), policyManager);
        this.defaultInvoker = new HttpEndpointInvoker(endpointManager);
    }

    @Override
    public Api api() {
        return api;
    }

    /** Accepts the requests of the API's HTTP listeners. */
    @Override
    public DefaultApiReactor start() throws Exception {
        for (Listener listener : api.getDefinition().getListeners()) {
            if (listener.getType() == ListenerType.HTTP) {
                httpAcceptors.addAll(prepareHttpAcceptors(listener));
            }
        }
        return this;
    }

    @Override
    public DefaultApiReactor stop() throws Exception {
        doStop();
        return this;
    }

    /** The acceptors start() prepared: what the host's HTTP server hands this reactor. */
    public List<HttpAcceptor> httpAcceptors() {
        return httpAcceptors;
    }

    protected void doStop() throws Exception {
        // Only the acceptors are dropped in this stub; the gateway's reactor also stops the API's
        // endpoints, policies and resources when it stops.
        httpAcceptors.clear();
    }

    /** One acceptor per listener path, on its host. */
    protected List<HttpAcceptor> prepareHttpAcceptors(Listener listener) {
        return ((HttpListener) listener).getPaths().stream().map(path -> new HttpAcceptor(path.getHost(), path.getPath(), this)).toList();
    }

    @Override
    public Completable handle(MutableExecutionContext ctx) {
        return Completable.defer(() -> {
            prepareExecutionContext(ctx);
            return handleRequest(ctx);
        });
    }

    protected void prepareExecutionContext(MutableExecutionContext ctx) {
        ctx.setAttribute("gravitee.attribute.api", api.getId());
    }

    protected Completable handleRequest(MutableExecutionContext ctx) {
        return httpSecurityChain
            .execute(ctx)
            .andThen(handleEntrypointRequest(ctx))
            .andThen(apiFlowChain.execute(ctx, ExecutionPhase.REQUEST))
            .andThen(invokeBackend(ctx))
            .andThen(apiFlowChain.execute(ctx, ExecutionPhase.RESPONSE))
            .andThen(handleEntrypointResponse(ctx))
            .onErrorResumeNext(throwable -> processThrowable(ctx, throwable))
            .andThen(ctx.response().end(ctx));
    }

    protected Completable invokeBackend(MutableExecutionContext ctx) {
        return Completable.defer(() ->
            Boolean.TRUE.equals(ctx.getInternalAttribute("invoker.skip")) ? Completable.complete() : defaultInvoker.invoke(ctx)
        );
    }

    protected Completable executeProcessorChain(MutableExecutionContext ctx, ProcessorChain chain, ExecutionPhase phase) {
        return chain.execute(ctx, phase);
    }

    // Tracing is off in the stand-in (TracingContext.noop()), and no request timeout applies.
    protected Completable startPhaseTracing(MutableExecutionContext ctx, ExecutionPhase phase) {
        return Completable.complete();
    }

    protected Completable endRequestPhaseTracing(Completable upstream, MutableExecutionContext ctx) {
        return upstream;
    }

    protected void endPhaseTracing(MutableExecutionContext ctx, ExecutionPhase phase, Throwable throwable) {}

    protected Completable handleEntrypointRequest(MutableExecutionContext ctx) {
        return Flowable.fromIterable(entrypointConnectors()).concatMapCompletable(connector -> connector.handleRequest(ctx));
    }

    protected Completable handleEntrypointResponse(MutableExecutionContext ctx) {
        return Flowable.fromIterable(entrypointConnectors()).concatMapCompletable(connector -> connector.handleResponse(ctx));
    }

    /** The connectors of the entrypoints the API's HTTP listeners declare. */
    private List<EntrypointConnector> entrypointConnectors() {
        return api
            .getDefinition()
            .getListeners()
            .stream()
            .filter(HttpListener.class::isInstance)
            .flatMap(listener -> ((HttpListener) listener).getEntrypoints().stream())
            .map(entrypoint -> entrypointConnectorPluginManager == null ? null : entrypointConnectorPluginManager.get(entrypoint.getType()))
            .filter(Objects::nonNull)
            .toList();
    }

    protected Completable timeout(Completable upstream, MutableExecutionContext ctx) {
        return upstream;
    }

    protected Completable handleUnexpectedError(MutableExecutionContext ctx, Throwable throwable) {
        return processThrowable(ctx, throwable);
    }

    /**
     * An interruption with a failure answers the failure; a plain interruption keeps the response
     * already written; any other error answers 500.
     */
    protected Completable processThrowable(MutableExecutionContext ctx, Throwable throwable) {
        if (throwable instanceof InterruptionException) {
            return Completable.complete();
        }
        return Completable.fromRunnable(() -> {
            ExecutionFailure failure = throwable instanceof InterruptionFailureException interruption
                ? interruption.getExecutionFailure()
                : new ExecutionFailure(500).message(Objects.requireNonNullElse(throwable.getMessage(), "Internal Server Error"));
            ctx.response().status(failure.statusCode());
            if (failure.contentType() != null) {
                ctx.response().headers().set("Content-Type", failure.contentType());
            }
            if (failure.message() != null) {
                ctx.response().body(Buffer.buffer(failure.message()));
            }
        });
    }
}
