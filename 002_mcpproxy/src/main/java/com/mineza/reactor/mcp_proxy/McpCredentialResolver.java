/*
 * Finds the MCP endpoint connector for the request and turns its upstream auth descriptor into
 * request attributes. These attributes are a credentials type, a token value with its header name,
 * and a resolved flag of "true" or "false". Passthrough copies the caller's Authorization header,
 * while bearer, api-key and basic build the value from the descriptor. Elicitation-oauth looks up
 * a cached token by caller subject and endpoint group; on a miss it stores a pending authorization
 * under a random state and publishes an initiate URL plus an elicitation id. Both caches are
 * injected, so their entries live outside this object, and all work runs on the IO scheduler.
 */
package com.mineza.reactor.mcp_proxy;

import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.PendingAuth;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamAuthDescriptor;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamOAuthCredentials;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.endpoint.ManagedEndpoint;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Resolves upstream credentials before gateway request execution.
 *
 * <p>Resolves upstream credentials across five modes: passthrough, bearer, api-key, basic, and
 * elicitation-oauth. Resolution uses only the resolved {@link McpEndpointSyncConnector#endpointGroupId()}
 * and the connector-owned {@link UpstreamAuthDescriptor}; per-mode failures degrade gracefully
 * (unresolved credentials) rather than aborting the request.
 *
 */
public class McpCredentialResolver {

    private static final Logger log = NodeLoggerFactory.getLogger(McpCredentialResolver.class);

    /**
     * Returned as the caller identity when neither an OAuth client id nor a user id is present;
     * elicitation-oauth refuses to work for this subject.
     */
    public static final String ANONYMOUS_SUBJECT = "anonymous";

    /**
     * Attribute checked first when identifying the caller, ahead of the user id attribute.
     */
    private static final String ATTR_OAUTH_CLIENT_ID = "oauth.client_id";

    /**
     * Keyed by "<subject>:<endpointGroupId>"; this class only reads it, so a hit depends on
     * entries put there elsewhere.
     */
    private final Cache<String, UpstreamOAuthCredentials> userTokens;
    /**
     * Keyed by a random state UUID; this class only writes it, with a ten-minute lifetime per
     * entry.
     */
    private final Cache<String, PendingAuth> pendingAuths;
    private final EndpointManager endpointManager;

    public McpCredentialResolver(
        Cache<String, UpstreamOAuthCredentials> userTokens,
        Cache<String, PendingAuth> pendingAuths,
        EndpointManager endpointManager
    ) {
        this.userTokens = userTokens;
        this.pendingAuths = pendingAuths;
        this.endpointManager = endpointManager;
    }

    /**
     * Resolves upstream credentials for a single MCP request.
     *
     * <p>This method performs cache work (OAuth token lookup, pending auth registration)
     * and therefore runs on the IO scheduler.
     */
    public Completable resolve(HttpExecutionContext ctx) {
        // fromAction defers doResolve until subscription, and subscribeOn moves the cache calls
        // off the calling thread; an exception thrown by doResolve surfaces as the Completable's
        // error.
        return Completable.fromAction(() -> doResolve(ctx)).subscribeOn(Schedulers.io());
    }

    /**
     * Every path writes mcp.upstream.credentials.type and mcp.upstream.credentials.resolved, so
     * later stages can always read both attributes.
     */
    private void doResolve(HttpExecutionContext ctx) {
        McpEndpointSyncConnector targetConnector = findTargetConnector(ctx);
        // A missing connector, or one that declines upstream auth, counts as resolved with type
        // "none", so the request goes on with no injected credentials.
        if (targetConnector == null || !targetConnector.supportsUpstreamAuth()) {
            ctx.setAttribute("mcp.upstream.credentials.type", "none");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
            return;
        }

        UpstreamAuthDescriptor authDescriptor = targetConnector.upstreamAuthDescriptor();
        if (authDescriptor == null) {
            ctx.setAttribute("mcp.upstream.credentials.type", "none");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
            return;
        }

        // Only the elicitation-oauth branch uses the group id, as part of the token cache key and
        // the pending entry.
        String endpointGroupId = targetConnector.endpointGroupId();

        // When a descriptor reports more than one mode, the first match in this order wins.
        if (authDescriptor.isPassthrough()) {
            resolvePassthrough(ctx);
        } else if (authDescriptor.isBearer()) {
            resolveStaticBearer(ctx, authDescriptor);
        } else if (authDescriptor.isApiKey()) {
            resolveStaticApiKey(ctx, authDescriptor);
        } else if (authDescriptor.isBasic()) {
            resolveStaticBasic(ctx, authDescriptor);
        } else if (authDescriptor.isElicitationOAuth()) {
            resolveElicitationOAuth(ctx, authDescriptor, endpointGroupId);
        } else {
            // A descriptor that matches no known mode is handled the same way as having no
            // descriptor.
            ctx.setAttribute("mcp.upstream.credentials.type", "none");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
        }
    }

    /**
     * Resolves the subject of the caller.
     */
    String resolveSubject(HttpExecutionContext ctx) {
        // Combines user and caller: user "alice" with client "app1" gives "alice:app1"; "alice"
        // with no caller identity gives "alice"; no user gives the caller alone, which may be
        // "anonymous".
        String caller = resolveCallerIdentity(ctx);
        String user = ctx.getAttribute("gravitee.attribute.user");

        if (user == null || user.isBlank()) {
            return caller;
        }

        return ANONYMOUS_SUBJECT.equals(caller) ? user : user + ':' + caller;
    }

    /**
     * Precedence is OAuth client id, then the user-id attribute, then ANONYMOUS_SUBJECT; blank
     * values count as absent.
     */
    private String resolveCallerIdentity(HttpExecutionContext ctx) {
        String clientId = ctx.getAttribute(ATTR_OAUTH_CLIENT_ID);
        if (clientId != null && !clientId.isBlank()) {
            return clientId;
        }

        String subscriptionId = ctx.getAttribute("gravitee.attribute.user-id");
        if (subscriptionId != null && !subscriptionId.isBlank()) {
            return subscriptionId;
        }

        return ANONYMOUS_SUBJECT;
    }

    private void resolvePassthrough(HttpExecutionContext ctx) {
        ctx.setAttribute("mcp.upstream.credentials.type", "passthrough");

        // The header is forwarded verbatim, scheme included; an absent or blank header leaves
        // resolved "false" with no token set.
        String authHeader = ctx.request().headers().get("Authorization");
        if (authHeader != null && !authHeader.isBlank()) {
            ctx.setAttribute("mcp.upstream.credentials.token", authHeader);
            ctx.setAttribute("mcp.upstream.credentials.header-name", "Authorization");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
        } else {
            ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
        }
    }

    private void resolveStaticBearer(HttpExecutionContext ctx, UpstreamAuthDescriptor authDescriptor) {
        ctx.setAttribute("mcp.upstream.credentials.type", "bearer");

        String token = authDescriptor.token();
        if (token != null && !token.isBlank()) {
            // The descriptor holds the raw token, and the "Bearer " prefix is added here.
            ctx.setAttribute("mcp.upstream.credentials.token", "Bearer " + token);
            ctx.setAttribute("mcp.upstream.credentials.header-name", "Authorization");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
        } else {
            ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
        }
    }

    private void resolveStaticApiKey(HttpExecutionContext ctx, UpstreamAuthDescriptor authDescriptor) {
        ctx.setAttribute("mcp.upstream.credentials.type", "api-key");

        String apiKey = authDescriptor.apiKey();
        if (apiKey != null && !apiKey.isBlank()) {
            ctx.setAttribute("mcp.upstream.credentials.token", apiKey);
            // The key is sent without any prefix, under the header name the descriptor chooses
            // rather than Authorization.
            ctx.setAttribute("mcp.upstream.credentials.header-name", authDescriptor.effectiveApiKeyHeader());
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
        } else {
            ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
        }
    }

    private void resolveStaticBasic(HttpExecutionContext ctx, UpstreamAuthDescriptor authDescriptor) {
        ctx.setAttribute("mcp.upstream.credentials.type", "basic");

        String username = authDescriptor.username();
        String password = authDescriptor.password();

        // Only the username is required, and a null password becomes empty: username "user" with
        // no password encodes "user:" as "Basic dXNlcjo=".
        if (username != null && !username.isBlank()) {
            String credentials = username + ':' + (password != null ? password : "");
            String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            ctx.setAttribute("mcp.upstream.credentials.token", "Basic " + encoded);
            ctx.setAttribute("mcp.upstream.credentials.header-name", "Authorization");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
        } else {
            ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
        }
    }

    private void resolveElicitationOAuth(
        HttpExecutionContext ctx,
        UpstreamAuthDescriptor authDescriptor,
        String endpointGroupId
    ) {
        ctx.setAttribute("mcp.upstream.credentials.type", "elicitation-oauth");

        String subject = resolveSubject(ctx);
        // Every unidentified caller shares the subject "anonymous", so caching or starting a flow
        // for it would mix their tokens.
        if (ANONYMOUS_SUBJECT.equals(subject)) {
            ctx.withLogger(log).warn("Elicitation-oauth requires an identifiable subject; anonymous callers cannot initiate or cache tokens");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
            return;
        }

        // Cache key format: <subject>:<endpoint-group-id>
        Optional<UpstreamOAuthCredentials> credentials = Optional.ofNullable(userTokens.get(subject + ':' + endpointGroupId));
        if (credentials.isPresent()) {
            // On a cache hit the request goes upstream with the cached access token and no pending
            // auth is created.
            ctx.setAttribute("mcp.upstream.credentials.token", "Bearer " + credentials.get().accessToken());
            ctx.setAttribute("mcp.upstream.credentials.header-name", "Authorization");
            ctx.setAttribute("mcp.upstream.credentials.resolved", "true");
            return;
        }

        // Two independent UUIDs: state keys the pending entry and appears in the initiate URL,
        // while elicitationId is published to identify this elicitation to the client.
        String elicitationId = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();

        // Each cache miss registers a fresh entry, so repeated calls before the flow completes
        // each get their own state. The entry carries the subject, group and OAuth endpoints and
        // client settings from the descriptor.
        pendingAuths.put(
            state,
            new PendingAuth(
                subject,
                endpointGroupId,
                authDescriptor.authorizeUrl(),
                authDescriptor.tokenUrl(),
                authDescriptor.clientId(),
                authDescriptor.clientSecret(),
                authDescriptor.scopes(),
                authDescriptor.audience(),
                Instant.now(),
                elicitationId
            ),
            10,
            TimeUnit.MINUTES
        );

        // No token yet: surface the authorization URL so the caller can be asked to complete the flow.
        String baseUrl = ctx.getAttribute("gravitee.attribute.request.original-url");
        // Without an original URL the result is a relative path, "/.auth/initiate?state=<uuid>".
        if (baseUrl == null) {
            baseUrl = "";
        }
        // Stripping one trailing slash prevents a double slash: "/api/" becomes
        // "/api/.auth/initiate?state=<uuid>".
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String authUrl = baseUrl + "/.auth/initiate?state=" + state;
        ctx.setAttribute("mcp.upstream.elicitation.url", authUrl);
        ctx.setAttribute("mcp.upstream.elicitation.id", elicitationId);
        // Resolved "false" together with the elicitation URL and id distinguishes this case from
        // the other unresolved outcomes, which set neither attribute.
        ctx.setAttribute("mcp.upstream.credentials.resolved", "false");
    }

    private McpEndpointSyncConnector findTargetConnector(HttpExecutionContext ctx) {
        // Without an endpoint manager no connector is found, and the request resolves as type
        // "none".
        if (endpointManager == null) {
            return null;
        }

        String targetEndpoint = ctx.getAttribute("gravitee.attribute.request.endpoint");

        for (ManagedEndpoint managedEndpoint : endpointManager.all()) {
            if (!(managedEndpoint.getConnector() instanceof McpEndpointSyncConnector mcpConnector)) {
                continue;
            }

            // With no target endpoint attribute, the first MCP connector in iteration order is
            // chosen.
            if (targetEndpoint == null || targetEndpoint.isBlank()) {
                return mcpConnector;
            }

            String groupName = managedEndpoint.getGroup().getDefinition().getName();
            // The target names the group exactly, as "group" or "group:endpoint", so group "mcp"
            // does not match target "mcp-other".
            if (groupName != null && groupName.equals(targetEndpoint.split(":", 2)[0])) {
                return mcpConnector;
            }
        }

        // No group matched the target endpoint: fall back to the first MCP connector.
        for (ManagedEndpoint managedEndpoint : endpointManager.all()) {
            if (managedEndpoint.getConnector() instanceof McpEndpointSyncConnector mcpConnector) {
                return mcpConnector;
            }
        }

        return null;
    }
}
