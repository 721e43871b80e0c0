package com.mineza.reactor.mcp_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.common.mcp.utils.McpAuthErrorSerializer;
import com.mineza.reactor.mcp_proxy.vault.OAuthCallbackHandler;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.PendingAuth;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamOAuthCredentials;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionHelper;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.CompletableReactorChain;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactor;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ApiProcessorChainFactory;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactor.handler.HttpAcceptor;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.node.vertx.client.http.VertxHttpClientOptions;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * MCP Proxy-specific API Reactor implementation.
 * <p>
 * This component extends {@link DefaultApiReactor} and adds:
 * <ul>
 *   <li>MCP context enrichment through {@link McpContextProcessor}</li>
 *   <li>OAuth {@code /.auth/initiate} and {@code /.auth/callback} paths and well-known discovery paths</li>
 *   <li>Upstream credential resolution, replying with an MCP auth-required body when credentials are missing</li>
 *   <li>Restoration of the upstream tool name in request bodies before the backend is invoked</li>
 * </ul>
 *
 * @see DefaultApiReactor
 */
public class MCPProxyApiReactor extends DefaultApiReactor {

    /**
     * Base prefix for keys in the gateway cache used to store MCP credentials.
     * The full key is composed as {@code <CACHE_PREFIX><apiId>:<suffix>} so cached entries are
     * scoped to a single API deployment and can be cleaned up on stop().
     */
    static final String CACHE_PREFIX = "mcp-vault:";

    /**
     * Internal attribute set in {@link #prepareExecutionContext} for infrastructure requests
     * ({@code /.auth/*} and {@code /.well-known/*} paths). Read in {@link #handleRequest}
     * to skip the MCP context processor, the API flow chain steps and credential resolution.
     */
    static final String ATTR_INTERNAL_INFRASTRUCTURE_PATH = "mcp.infrastructure.path";

    /**
     * Internal attribute holding the upstream MCP backend tool name. Used by
     * {@link #restoreUpstreamToolName} to update the client-facing name back to the
     * upstream name before forwarding the request to the backend.
     */
    static final String ATTR_INTERNAL_MCP_TOOL_NAME = "mcp.tool.name";

    /**
     * Each alternative is a regular expression, so "image.*" covers every image subtype, such as
     * image/png.
     */
    private static final String EXCLUDED_CONTENT_TYPES_MCP_PROXY = "video.*|audio.*|image.*|application/octet-stream|application/pdf";
    private static final Pattern EXCLUDED_CONTENT_TYPES_PATTERN = Pattern.compile(EXCLUDED_CONTENT_TYPES_MCP_PROXY);

    /**
     * Well-known path prefixes registered in front of each listener path.
     */
    private static final List<String> SUPPORTED_WELL_KNOWN_PREFIXES = List.of("/.well-known/oauth-protected-resource");

    /**
     * JSON-RPC request id attribute scoped under {@code analytics.tracing.genai.}.
     */
    static final String ATTR_JSONRPC_REQUEST_ID = "analytics.tracing.genai.attributes.jsonrpc.request.id";

    private final CacheManager cacheManager;
    private final EntityResolver entityResolver;
    private final McpContextProcessor mcpContextProcessor;
    private final ClientCredentialSnapshot clientCredentialSnapshot;
    private final OAuthCallbackHandler oauthCallbackHandler;
    private final McpCredentialResolver credentialResolver;
    private final HttpClient oauthHttpClient;
    private final boolean addWellKnownEndpoint;

    /**
     * Creates a new MCP Proxy API Reactor instance with all dependencies injected.
     *
     * @param api The API definition for this reactor
     * @param deploymentContext The deployment context providing access to gateway services
     * @param componentProvider The component provider for resolving dependencies
     * @param ctxTemplateVariableProviders List of template variable providers for expression language support
     * @param policyManager Manager for resolving and executing policies
     * @param entrypointConnectorPluginManager Manager for resolving entrypoint connectors
     * @param apiServicePluginManager Manager for API service plugins
     * @param endpointManager Manager for resolving endpoint connectors
     * @param resourceLifecycleManager Manager for resource lifecycle management
     * @param apiProcessorChainFactory Factory for creating processor chains
     * @param platformFlowChainFactory Factory for creating platform flow chains
     * @param v4FlowChainFactory Factory for creating v4 flow chains
     * @param configuration Gateway configuration
     * @param node Node instance representing this gateway instance
     * @param requestTimeoutConfiguration Configuration for request timeout handling
     * @param reporterService Service for reporting metrics and logs
     * @param accessPointManager Manager for access point configuration
     * @param eventManager Manager for gateway events
     * @param httpAcceptorFactory Factory for creating HTTP acceptors
     * @param tracingContext Context for OpenTelemetry tracing
     * @param logGuardService Service to guard against sensitive data in logs
     * @param connectionDrainManager Manager for draining connections during shutdown
     * @param cacheManager Manager for the caches used to store per-user MCP vault tokens and pending authorizations
     * @param entityResolver Resolver set on each execution context
     */
    public MCPProxyApiReactor(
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
            ConnectionDrainManager connectionDrainManager,
            CacheManager cacheManager,
            EntityResolver entityResolver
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

        this.cacheManager = cacheManager;
        this.entityResolver = entityResolver;
        this.mcpContextProcessor = new McpContextProcessor();
        // Credential names come from both the gateway configuration and the API definition.
        this.clientCredentialSnapshot = new ClientCredentialSnapshot(ClientCredentialNames.of(configuration, api));

        // Caches are created eagerly so they exist for the whole lifetime of this API
        // and are destroyed in doStop().
        final String apiId = api.getId();
        // Cache names are "mcp-vault:<apiId>:user-tokens" and "mcp-vault:<apiId>:pending-auth".
        // doStop destroys exactly these names, so both places must stay in step.
        final Cache<String, UpstreamOAuthCredentials> userTokens =
                cacheManager.getOrCreateCache(CACHE_PREFIX + apiId + ":user-tokens");
        final Cache<String, PendingAuth> pendingAuths =
                cacheManager.getOrCreateCache(CACHE_PREFIX + apiId + ":pending-auth");

        final var vertx = deploymentContext.getComponent(Vertx.class);
        final var nodeConfig = deploymentContext.getComponent(Configuration.class);
        // Built once per reactor and closed in doStop.
        this.oauthHttpClient = createOAuthHttpClient(vertx, nodeConfig);
        // The callback handler and the credential resolver receive the same cache instances.
        // Tokens stored by a completed callback are therefore visible to later credential lookups.
        this.oauthCallbackHandler =
                new OAuthCallbackHandler(userTokens, pendingAuths, endpointManager, oauthHttpClient);
        this.credentialResolver = new McpCredentialResolver(userTokens, pendingAuths, endpointManager);
        // Well-known discovery paths are added unless this property is explicitly set to false.
        this.addWellKnownEndpoint =
                configuration.getProperty("mcp.well-known-endpoint.enabled", Boolean.class, true);
    }

    /**
     * Adds, for each listener path:
     * - /.auth/initiate and /.auth/callback for OAuth2 callback handling
     * - well-known prefixed paths for OAuth2 protected resource discovery (when enabled)
     */
    @Override
    protected List<HttpAcceptor> prepareHttpAcceptors(Listener listener) {
        // Assumes an HTTP listener; any other listener type fails here with a ClassCastException.
        final HttpListener httpListener = (HttpListener) listener;

        // Each listener path expands to itself, its two /.auth paths, and one well-known-prefixed
        // copy when enabled. For host h and path "/mcp" this gives "/mcp", "/mcp/.auth/initiate",
        // "/mcp/.auth/callback" and "/.well-known/oauth-protected-resource/mcp", all on host h.
        // The filter skips the prefixed copy for a path already under the prefix, so the prefix is
        // never doubled.
        final List<Path> expandedPaths = httpListener.getPaths().stream()
                .flatMap(path -> Stream.concat(
                        Stream.of(
                                path,
                                new Path(path.getHost(), path.getPath() + "/.auth/initiate"),
                                new Path(path.getHost(), path.getPath() + "/.auth/callback")
                        ),
                        addWellKnownEndpoint
                            ? SUPPORTED_WELL_KNOWN_PREFIXES.stream()
                                .filter(wellKnown -> !path.getPath().startsWith(wellKnown + "/"))
                                .map(wellKnown -> new Path(path.getHost(), wellKnown + path.getPath()))
                            : Stream.empty()
                ))
                .toList();

        // The listener's path list is replaced in place, so the parent builds acceptors from the
        // expanded list.
        httpListener.setPaths(expandedPaths);
        return super.prepareHttpAcceptors(listener);
    }

    /**
     * Extends the base execution context preparation with MCP-specific configuration.
     * <p>
     * Sets the entity resolver and the content types excluded from logging, and marks
     * {@code /.auth/*} and well-known requests as infrastructure paths that skip the security chain.
     *
     * @param ctx The mutable execution context for the request being processed
     */
    @Override
    protected void prepareExecutionContext(final MutableExecutionContext ctx) {
        super.prepareExecutionContext(ctx);

        // Set on every execution context, including infrastructure requests.
        ctx.entityResolver(this.entityResolver);

        // Content types whose payloads are not logged
        ctx.setInternalAttribute("override.loggable.content.type.pattern", EXCLUDED_CONTENT_TYPES_PATTERN);

        final String pathInfo = ctx.request().pathInfo();
        final String contextPath = ctx.request().contextPath();
        // A request matched by a well-known-prefixed acceptor can carry the prefix in its context
        // path rather than in pathInfo, so both are checked.
        final boolean isWellKnown = (pathInfo != null && pathInfo.startsWith("/.well-known"))
                || (contextPath != null && contextPath.contains("/.well-known/oauth-protected-resource"));

        // The well-known check only counts when pathInfo is not null. A null pathInfo is never
        // marked as infrastructure, even when the context path matches.
        if (pathInfo != null && (pathInfo.startsWith("/.auth/") || isWellKnown)) {
            // Lets discovery and OAuth callback requests through without plan credentials.
            ctx.setInternalAttribute("securityChain.skip", true);
            // Signal downstream steps (McpContextProcessor, apiFlowChain, credential resolution)
            // to skip for infrastructure requests.
            ctx.setInternalAttribute(ATTR_INTERNAL_INFRASTRUCTURE_PATH, true);
        }
    }

    protected Completable handleRequest(final MutableExecutionContext ctx) {
        // Read once, when the chain is built, so prepareExecutionContext must run before this
        // method. Infrastructure requests skip only the MCP context processor, the API flow chain
        // and credential resolution; the plan flow chain still runs for them.
        final boolean skipFlows = Boolean.TRUE.equals(ctx.getInternalAttribute(ATTR_INTERNAL_INFRASTRUCTURE_PATH));

        // The credential snapshot, auth-path handling and credential resolution run inside the chain,
        // after the request flows and before the backend is invoked.
        return new CompletableReactorChain(startPhaseTracing(ctx, ExecutionPhase.REQUEST))
                .chainWith(Completable.fromAction(() -> clientCredentialSnapshot.record(ctx)))
                .chainWith(executeProcessorChain(ctx, beforeHandleProcessors, ExecutionPhase.REQUEST))
                .chainWith(organizationFlowChain.execute(ctx, ExecutionPhase.REQUEST))
                .chainWith(executeProcessorChain(ctx, beforeSecurityChainProcessors, ExecutionPhase.REQUEST))
                .chainWith(httpSecurityChain.execute(ctx))
                .chainWith(executeProcessorChain(ctx, beforeApiExecutionProcessors, ExecutionPhase.REQUEST))
                .chainWith(skipFlows ? Completable.complete() : mcpContextProcessor.execute(ctx))
                .chainWith(handleEntrypointRequest(ctx))
                .chainWith(apiPlanFlowChain.execute(ctx, ExecutionPhase.REQUEST))
                .chainWith(skipFlows ? Completable.complete() : apiFlowChain.execute(ctx, ExecutionPhase.REQUEST))
                .chainWith(upstream -> endRequestPhaseTracing(upstream, ctx))
                .chainWith(Completable.defer(() -> handleAuthPaths(ctx)))
                .chainWith(resolveCredentials(ctx))
                .chainWith(Completable.defer(() -> restoreUpstreamToolName(ctx)))
                .chainWith(invokeBackend(ctx))
                .chainWith(startPhaseTracing(ctx, ExecutionPhase.RESPONSE))
                .chainWith(apiPlanFlowChain.execute(ctx, ExecutionPhase.RESPONSE))
                .chainWith(skipFlows ? Completable.complete() : apiFlowChain.execute(ctx, ExecutionPhase.RESPONSE))
                .chainWith(executeProcessorChain(ctx, afterApiExecutionProcessors, ExecutionPhase.RESPONSE))
                .chainWithOnError(throwable -> processThrowable(ctx, throwable))
                .chainWith(upstream -> timeout(upstream, ctx))
                .chainWith(
                        new CompletableReactorChain(organizationFlowChain.execute(ctx, ExecutionPhase.RESPONSE))
                                .chainWith(upstream -> timeout(upstream, ctx))
                )
                .chainWithOnError(throwable -> {
                    // Check if interruption contains a {@link ExecutionFailure}.
                    // In that case, trigger the processor chain dedicated to error handling.
                    if (InterruptionHelper.isInterruptionWithFailure(throwable)) {
                        return executeProcessorChain(ctx, onErrorProcessors, ExecutionPhase.RESPONSE);
                    }
                    // Ignore an interruption without {@link ExecutionFailure}.
                    if (InterruptionHelper.isInterruption(throwable)) {
                        return Completable.complete();
                    }
                    return Completable.error(throwable);
                })
                .chainWith(handleEntrypointResponse(ctx))
                .chainWithOnError(throwable -> handleUnexpectedError(ctx, throwable))
                .chainWith(executeProcessorChain(ctx, afterHandleProcessors, ExecutionPhase.RESPONSE))
                .chainWithOnError(throwable -> handleUnexpectedError(ctx, throwable))
                .chainWith(ctx.response().end(ctx))
                .doOnSubscribe(disposable -> pendingRequests.incrementAndGet())
                .doOnEvent(throwable ->
                        endPhaseTracing(ctx, ExecutionPhase.RESPONSE, throwable)
                )
                .doOnDispose(() -> {
                    // A disposed request may still have its request phase open, so both phases are
                    // closed here.
                    endPhaseTracing(ctx, ExecutionPhase.REQUEST, null);
                    endPhaseTracing(ctx, ExecutionPhase.RESPONSE, null);
                })
                .doFinally(pendingRequests::decrementAndGet);
    }

    /**
     * Resolves the upstream credentials, unless this is an infrastructure path or the invoker is skipped,
     * and interrupts with an MCP auth-required reply if they could not be resolved.
     */
    private Completable resolveCredentials(final MutableExecutionContext ctx) {
        final boolean skipFlows = Boolean.TRUE.equals(ctx.getInternalAttribute(ATTR_INTERNAL_INFRASTRUCTURE_PATH));
        if (skipFlows) {
            return Completable.complete();
        }
        // Deferred so that "invoker.skip", which an earlier flow or policy may set, is read when
        // this step runs, not when the chain is built.
        return Completable.defer(() -> {
            if (Boolean.TRUE.equals(ctx.getInternalAttribute("invoker.skip"))) {
                return Completable.complete();
            }
            // The resolver reports its outcome through context attributes, so the interrupt check
            // is deferred until resolution has completed.
            return credentialResolver.resolve(ctx)
                    .andThen(Completable.defer(() -> interruptIfUnresolved(ctx)));
        });
    }

    /**
     * Restores the upstream MCP tool name in the request body when it differs from the tool name
     * exposed to the client ({@code mcp_tool_name}), so the upstream receives the name it expects.
     */
    private Completable restoreUpstreamToolName(final MutableExecutionContext ctx) {
        final String upstreamName = (String) ctx.getInternalAttribute(ATTR_INTERNAL_MCP_TOOL_NAME);
        final Object exposedName = ctx.getAttribute("mcp_tool_name");
        // Nothing is rewritten when no upstream name is recorded or when it already equals the
        // exposed name, so the body passes through untouched.
        if (upstreamName == null || upstreamName.equals(exposedName)) {
            return Completable.complete();
        }
        // Each body buffer is parsed and rewritten, and the result replaces the request body.
        return ctx.request().onBody(body -> body.map(buffer -> withToolName(ctx, buffer, upstreamName)));
    }

    /**
     * Replaces {@code params.name} with the upstream tool name and refreshes the Content-Length header.
     * Returns the body unchanged when it is not a rewritable MCP JSON body.
     */
    private static Buffer withToolName(final MutableExecutionContext ctx, final Buffer body, final String name) {
        try {
            final JsonNode root = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(body.toString());
            // Only an object-valued "params" is rewritten. A missing, null, array or scalar
            // "params" leaves the body as it is.
            if (!(root.path("params") instanceof ObjectNode params)) {
                return body;
            }
            // Overwrites an existing "name" or adds one if absent.
            params.put("name", name);
            final Buffer renamed = Buffer.buffer(GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(root));
            // The length must be recomputed because both the rename and re-serialisation change
            // the byte count. Renaming "search" (6 bytes) to "docs_search" (11 bytes) adds 5, and
            // any whitespace in the client's JSON is dropped as well.
            ctx.request().headers().set("Content-Length", Integer.toString(renamed.length()));
            return renamed;
        } catch (Exception e) {
            // Any body that does not parse as JSON, or fails to re-serialise, is forwarded with
            // its original bytes.
            return body;
        }
    }

    /**
     * Rejects the request with an MCP auth-required reply when upstream credentials could not be resolved.
     *
     * <p>Two paths:
     * <ul>
     *   <li><b>{@code elicitation-oauth}</b> credentials: reply with a URL elicitation response built for the
     *       request and its MCP protocol version, when one can be built.</li>
     *   <li>Otherwise: reply with the auth-required body built by {@link McpAuthErrorSerializer} from the
     *       {@code mcp.upstream.credentials.type} / {@code mcp.upstream.credentials.resolved} attributes,
     *       or continue when no body is built.</li>
     * </ul>
     */
    private Completable interruptIfUnresolved(final MutableExecutionContext ctx) {
        // Only the exact string "false" interrupts. A null, missing or any other value lets the
        // request continue to the backend.
        if (!"false".equals(ctx.getAttribute("mcp.upstream.credentials.resolved"))) {
            return Completable.complete();
        }
        final String type = (String) ctx.getAttribute("mcp.upstream.credentials.type");
        final String resolved = (String) ctx.getAttribute("mcp.upstream.credentials.resolved");
        final Object requestId = ctx.getInternalAttribute(ATTR_JSONRPC_REQUEST_ID);
        final String elicitationUrl = (String) ctx.getAttribute("mcp.upstream.elicitation.url");
        final String elicitationId = (String) ctx.getAttribute("mcp.upstream.elicitation.id");
        final McpProtocolVersion protocolVersion =
                (McpProtocolVersion) ctx.getInternalAttribute("mcp.protocol.version");

        // When no elicitation reply can be built, control falls through to the generic
        // auth-required body below.
        if ("elicitation-oauth".equals(type)) {
            final JsonRpcRequest request = (JsonRpcRequest) ctx.getInternalAttribute("mcp.request");
            final var reply = UrlElicitationResponse.build(request, protocolVersion, elicitationId, elicitationUrl);
            if (reply.isPresent()) {
                // The status comes from the elicitation reply itself. The generic path below
                // leaves the status to McpResponses.
                return McpResponses.of(ctx, reply.get().body()).status(reply.get().status()).errorCodeFromBody().reply();
            }
        }

        // An empty Optional means no auth-required body applies, and the request continues.
        return McpAuthErrorSerializer.buildAuthErrorBody(type, resolved, elicitationUrl, elicitationId, requestId, protocolVersion)
                .map(body -> McpResponses.of(ctx, body)
                        .errorCodeFromBody()
                        .reply()
                )
                .orElse(Completable.complete());
    }

    /**
     * Lets the OAuth callback handler serve auth paths; other paths continue unchanged.
     */
    private Completable handleAuthPaths(final MutableExecutionContext ctx) {
        final String pathInfo = ctx.request().pathInfo();
        if (oauthCallbackHandler.isAuthPath(pathInfo)) {
            return oauthCallbackHandler.handle(ctx);
        }
        return Completable.complete();
    }

    @Override
    protected void doStop() throws Exception {
        // The parent stops first, then this reactor's caches and HTTP client are released.
        super.doStop();
        final String apiId = api().getId();
        // Destroying the caches drops every stored user token and pending authorisation for this
        // API. A redeployed API starts with empty caches.
        cacheManager.destroy(CACHE_PREFIX + apiId + ":user-tokens");
        cacheManager.destroy(CACHE_PREFIX + apiId + ":pending-auth");
        // Close the OAuth HTTP client created in the constructor.
        if (oauthHttpClient != null) {
            oauthHttpClient.close();
        }
    }

    /**
     * Builds the Vert.x HTTP client used for OAuth token exchanges, with 30s connect and read timeouts
     * and a 60s idle timeout.
     */
    private static HttpClient createOAuthHttpClient(final Vertx vertx, final Configuration nodeConfiguration) {
        final var httpOptions = new VertxHttpClientOptions();
        // Values are in milliseconds: 30 s connect and read timeouts and a 60 s idle timeout.
        httpOptions.setConnectTimeout(30_000);
        httpOptions.setReadTimeout(30_000);
        httpOptions.setIdleTimeout(60_000);
        return VertxHttpClientFactory.builder()
                .vertx(vertx)
                .nodeConfiguration(nodeConfiguration)
                .defaultTarget("http://localhost")
                .httpOptions(httpOptions)
                .build()
                .createHttpClient();
    }

    /**
     * Compares this reactor with another object for equality based on the API definition.
     *
     * @param o The object to compare with
     * @return true if both objects represent the same API reactor
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality depends only on the API definition, so two reactors built for an equal
        // definition compare equal; hashCode below follows the same rule.
        if (o == null || getClass() != o.getClass()) return false;
        MCPProxyApiReactor that = (MCPProxyApiReactor) o;
        return api().equals(that.api());
    }

    /**
     * Computes the hash code for this reactor based on the API definition.
     *
     * @return Hash code value
     */
    @Override
    public int hashCode() {
        return Objects.hash(api());
    }
}
