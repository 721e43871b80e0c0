/*
 * Serves the two browser-facing steps of an upstream OAuth authorization-code flow inside the
 * gateway. A path starting with the initiate prefix looks up a PendingAuth by its state in the
 * pending cache and answers 302 to the IdP's authorize URL. A path starting with the callback
 * prefix removes that same entry, posts the code to its token URL through the Vert.x client,
 * stores the returned credentials under subject:endpointGroupId and starts a capabilities sync for
 * the matching connector. Initiate only reads the pending entry while the callback evicts it, so a
 * state can be redeemed by one callback. Each handled request ends by interrupting with its own
 * response.
 */
package com.mineza.reactor.mcp_proxy.vault;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.PendingAuth;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamOAuthCredentials;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.endpoint.ManagedEndpoint;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.http.HttpClient;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Handles the OAuth authorization code flow at the endpoint level.
 *
 * <h3>Flow 1 — Initiation ({@code GET /.auth/initiate?state=...})</h3>
 * Looks up PendingAuth by state and redirects to the IdP's authorize URL.
 *
 * <h3>Flow 2 — Callback ({@code GET /.auth/callback?code=...&state=...})</h3>
 * Receives the IdP's authorization code, exchanges it for a token via the token URL,
 * caches the user credentials, and shows a success page.
 */
public class OAuthCallbackHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(OAuthCallbackHandler.class);

    private static final String AUTH_INITIATE_PATH = "/.auth/initiate";
    private static final String AUTH_CALLBACK_PATH = "/.auth/callback";
    private static final String SUCCESS_HTML =
        "<html><body><h1>Authorization complete</h1><p>You can close this tab and retry your request.</p></body></html>";

    /**
     * Shared by all instances and used only to read the token endpoint's JSON reply.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final long HTTP_TIMEOUT_MS = 30_000;

    /**
     * Upstream credentials keyed by subject:endpointGroupId, written only by a successful
     * callback.
     */
    private final Cache<String, UpstreamOAuthCredentials> userTokens;
    /**
     * Pending authorizations keyed by the OAuth state value; initiate reads an entry, and the
     * callback removes it.
     */
    private final Cache<String, PendingAuth> pendingAuths;
    /**
     * May be null, in which case no capabilities sync is started after a callback.
     */
    private final EndpointManager endpointManager;
    private final HttpClient httpClient;

    public OAuthCallbackHandler(
        Cache<String, UpstreamOAuthCredentials> userTokens,
        Cache<String, PendingAuth> pendingAuths,
        EndpointManager endpointManager,
        HttpClient httpClient
    ) {
        this.userTokens = userTokens;
        this.pendingAuths = pendingAuths;
        this.endpointManager = endpointManager;
        this.httpClient = httpClient;
    }

    /**
     * Checks if the given path is a .auth/ path that this handler should handle.
     */
    public boolean isAuthPath(String pathInfo) {
        // This is a prefix match, so longer paths under either prefix also count, and a null path
        // is never an auth path.
        return pathInfo != null && (pathInfo.startsWith(AUTH_INITIATE_PATH) || pathInfo.startsWith(AUTH_CALLBACK_PATH));
    }

    /**
     * Top-level entry point: routes to initiate or callback based on the request path.
     */
    public Completable handle(HttpExecutionContext ctx) {
        // The path must be non-null here, since startsWith is called on it directly; isAuthPath
        // checks this first.
        String pathInfo = ctx.request().pathInfo();

        if (pathInfo.startsWith(AUTH_INITIATE_PATH)) {
            return handleInitiate(ctx);
        }

        if (pathInfo.startsWith(AUTH_CALLBACK_PATH)) {
            return handleCallback(ctx);
        }

        // Any other path leaves the response untouched and completes normally.
        return Completable.complete();
    }

    /**
     * Flow 1 — Initiate authorization.
     * Looks up PendingAuth by state and redirects to the IdP's authorize URL.
     */
    private Completable handleInitiate(HttpExecutionContext ctx) {
        String state;
        try {
            // URLDecoder rejects malformed escapes, such as a percent sign followed by non-hex
            // characters, with IllegalArgumentException, which becomes the 400 page below.
            state = queryParam(ctx, "state");
        } catch (IllegalArgumentException e) {
            return interruptWithHtml(ctx, 400, errorHtml("Malformed state parameter"));
        }

        if (state == null || state.isBlank()) {
            return interruptWithHtml(ctx, 400, errorHtml("Missing state parameter"));
        }

        // This is a get rather than an evict, because the entry must still exist when the IdP
        // redirects to the callback, which removes it.
        PendingAuth pending = pendingAuths.get(state);
        if (pending == null) {
            return interruptWithHtml(
                ctx,
                400,
                errorHtml("Invalid or expired state parameter")
            );
        }

        // Build the callback URL (our endpoint's /.auth/callback), using ctx-aware origin reconstruction
        String callbackUrl = buildCallbackUrl(ctx);

        // Build the IdP authorize URL and redirect
        String authorizeUrl = buildAuthorizeUrl(pending, state, callbackUrl);

        ctx.withLogger(log).debug("Redirecting to IdP authorize URL for state={}", state);

        // The redirect has no body, so Content-Length is set to 0 explicitly.
        ctx.response().status(302);
        ctx.response().headers().set("Location", authorizeUrl);
        ctx.response().headers().set("Content-Length", "0");

        return ctx.interrupt();
    }

    /**
     * Flow 2 — Handle the IdP callback with authorization code.
     * Exchanges the code for a token, stores user credentials, and shows a success page.
     */
    private Completable handleCallback(HttpExecutionContext ctx) {
        String code;
        String state;
        try {
            code = queryParam(ctx, "code");
            state = queryParam(ctx, "state");
        } catch (IllegalArgumentException e) {
            return interruptWithHtml(
                ctx,
                400,
                errorHtml("Malformed code or state parameter")
            );
        }

        if (code == null || code.isBlank() || state == null || state.isBlank()) {
            return interruptWithHtml(
                ctx,
                400,
                errorHtml("Missing code or state parameter")
            );
        }

        // evict returns and removes the entry in one step, so a replayed callback with the same
        // state gets the invalid-state page.
        PendingAuth pending = pendingAuths.evict(state);
        if (pending == null) {
            return interruptWithHtml(
                ctx,
                400,
                errorHtml("Invalid or expired state parameter")
            );
        }

        // Build the same callback URL used during initiation
        String callbackUrl = buildCallbackUrl(ctx);

        // Exchange the code for a token
        return exchangeCodeForToken(pending, code, callbackUrl)
            .flatMapCompletable(credentials ->
                Completable.fromAction(() -> {
                    // Refuse to store credentials under the "anonymous" subject.
                    if ("anonymous".equals(pending.subject())) {
                        // In this branch nothing is cached, but the capabilities sync below still
                        // runs with the fresh token.
                        ctx.withLogger(log).warn("Refusing to cache token for anonymous subject (defense-in-depth); token will not be stored");
                    } else {
                        // For example, subject user-42 and group g1 give the key user-42:g1, so
                        // one subject gets a separate entry per endpoint group.
                        String cacheKey = pending.subject() + ":" + pending.endpointGroupId();
                        // Apply the IdP-reported per-token TTL when available so the cache
                        // entry expires alongside the token itself.
                        if (credentials.expiresAt() != null) {
                            // The remaining lifetime is truncated to whole seconds, so an
                            // expires_in of 3600 parsed a moment earlier gives about 3599; zero or
                            // less falls to the default-TTL branch.
                            long ttlSeconds = Duration.between(Instant.now(), credentials.expiresAt()).getSeconds();
                            if (ttlSeconds > 0) {
                                userTokens.put(cacheKey, credentials, ttlSeconds, TimeUnit.SECONDS);
                            } else {
                                // Token already expired (or expiry == now); store with the cache default TTL.
                                userTokens.put(cacheKey, credentials);
                            }
                        } else {
                            userTokens.put(cacheKey, credentials);
                        }
                        ctx.withLogger(log).debug("Token stored for subject={} endpointGroup={}", pending.subject(), pending.endpointGroupId());
                    }
                    // Sync the upstream capabilities with the freshly-fetched access token.
                    triggerCapabilitiesSync(ctx, pending, credentials.accessToken());
                }).subscribeOn(Schedulers.io())
            )
            .onErrorResumeNext(err -> {
                // Any earlier failure ends here with a 502 page: the token request, a JSON parse
                // error, a missing access_token, or an exception from the caching step.
                ctx.withLogger(log).error("Token exchange failed for state={}", state, err);
                // The exception message can contain the whole IdP response body, and errorHtml
                // escapes it before it is shown.
                return interruptWithHtml(ctx, 502, errorHtml("Token exchange failed: "
                    + err.getMessage()));
            })
            .andThen(Completable.defer(() -> interruptWithHtml(ctx, 200, SUCCESS_HTML)));
    }

    /**
     * Triggers a capabilities sync for the endpoint group associated with the given
     * PendingAuth, passing the freshly-fetched {@code accessToken} to the connector.
     */
    private void triggerCapabilitiesSync(HttpExecutionContext ctx, PendingAuth pending, String freshAccessToken) {
        // With no endpoint manager, the token is still cached, but no sync happens.
        if (endpointManager == null) {
            return;
        }
        try {
            // Endpoints are scanned in the manager's order, and only the first MCP sync connector
            // whose group matches is triggered, because the return below stops the loop.
            for (ManagedEndpoint managedEndpoint : endpointManager.all()) {
                if (managedEndpoint.getConnector() instanceof McpEndpointSyncConnector mcpConnector) {
                    String groupId = mcpConnector.endpointGroupId();
                    // A null endpointGroupId on the pending entry throws here, and the catch below
                    // only logs it.
                    if (pending.endpointGroupId().equals(groupId)) {
                        // The sync is fire-and-forget: the callback response does not wait for it,
                        // and its outcome reaches only the log.
                        mcpConnector
                            .triggerCapabilitiesSyncWithToken(freshAccessToken)
                            .subscribe(
                                () ->
                                    ctx
                                        .withLogger(log)
                                        .debug("Capabilities sync completed for endpointGroup={}", pending.endpointGroupId()),
                                err ->
                                    ctx
                                        .withLogger(log)
                                        .warn(
                                            "Capabilities sync failed for endpointGroup={}",
                                            pending.endpointGroupId(),
                                            err
                                        )
                            );
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Failures while scanning or subscribing are logged at debug level and never change
            // the callback's response.
            ctx.withLogger(log).debug("Failed to trigger capabilities sync for group={}", pending.endpointGroupId(), e);
        }
    }

    /**
     * Non-blocking async HTTP call to the IdP's token URL. Exchanges the
     * authorization code for an access token using the standard authorization_code
     * grant.
     */
    private Single<UpstreamOAuthCredentials> exchangeCodeForToken(PendingAuth pending, String code, String callbackUrl) {
        // defer builds the form and request only on subscription, so errors such as a malformed
        // tokenUrl from URI.create arrive as an error signal instead of being thrown to
        // handleCallback.
        return Single.defer(() -> {
            // A HashMap gives no fixed field order in the form, and client_secret is left out when
            // it is null.
            Map<String, String> payload = new HashMap<>();
            payload.put("grant_type", "authorization_code");
            payload.put("client_id", pending.clientId());
            if (pending.clientSecret() != null) {
                payload.put("client_secret", pending.clientSecret());
            }
            payload.put("code", code);
            payload.put("redirect_uri", callbackUrl);

            // Each key and value is form-encoded, so for example a code of a/b is sent as
            // code=a%2Fb, and spaces become plus signs.
            String formBody = payload
                .entrySet()
                .stream()
                .map(e -> urlEncode(e.getKey()) + "=" + urlEncode(e.getValue()))
                .collect(Collectors.joining("&"));

            URI uri = URI.create(pending.tokenUrl());
            // Only an https scheme turns on TLS, and every other scheme is sent in plain text.
            boolean ssl = "https".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort();
            // When no port is given, it comes from the scheme: 443 for https and 80 for anything
            // else.
            if (port == -1) {
                port = ssl ? 443 : 80;
            }
            // The raw path and query are used, so escapes already present in tokenUrl are sent
            // unchanged rather than encoded twice.
            String path = uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path = path + "?" + uri.getRawQuery();
            }

            // The request is bounded by HTTP_TIMEOUT_MS, which is 30 seconds.
            RequestOptions requestOptions = new RequestOptions()
                .setMethod(HttpMethod.POST)
                .setHost(uri.getHost())
                .setPort(port)
                .setSsl(ssl)
                .setURI(path)
                .setTimeout(HTTP_TIMEOUT_MS);

            return httpClient
                .request(requestOptions)
                .flatMap(request -> {
                    // The token endpoint receives a form-encoded body and is asked for a JSON
                    // reply.
                    request.headers().set("Content-Type", "application/x-www-form-urlencoded");
                    request.headers().set("Accept", "application/json");
                    return request.rxSend(Buffer.buffer(formBody));
                })
                .flatMap(response -> response.rxBody())
                .map(buffer -> {
                    // The body is parsed whatever the HTTP status, so an error reply without
                    // access_token turns into the exception below.
                    String bodyString = buffer.toString();
                    JsonNode body = OBJECT_MAPPER.readTree(bodyString);

                    // Jackson's asText turns a JSON null into the text "null", so only a missing
                    // field yields a Java null here.
                    String accessToken = body.has("access_token") ? body.get("access_token").asText() : null;
                    if (accessToken == null) {
                        throw new RuntimeException("No access_token in IdP response: " + bodyString);
                    }

                    String refreshToken = body.has("refresh_token") ? body.get("refresh_token").asText() : null;

                    // Expiry is counted from the moment the reply is parsed; for example, an
                    // expires_in of 3600 gives one hour from then.
                    Instant expiresAt = body.has("expires_in")
                        ? Instant.now().plusSeconds(body.get("expires_in").asLong())
                        : null;

                    String scope = body.has("scope") ? body.get("scope").asText() : null;
                    // The scope is split on runs of whitespace or commas, so "read write,admin"
                    // gives [read, write, admin]; without a scope field, the scopes from
                    // PendingAuth are kept.
                    List<String> scopes = scope != null ? List.of(scope.split("[\\s,]+")) : pending.scopes();

                    return new UpstreamOAuthCredentials(accessToken, refreshToken, expiresAt, scopes);
                });
        });
    }

    /**
     * Initiate and callback must produce the same string, because the token request repeats it as
     * redirect_uri for the IdP to match.
     */
    private String buildCallbackUrl(HttpExecutionContext ctx) {
        String origin = resolveOrigin(ctx);
        String contextPath = ctx.request().contextPath();
        if (contextPath == null) {
            contextPath = "";
        }
        // A trailing slash is dropped to avoid a double slash, so a context path of /mcp/ gives
        // origin plus /mcp/.auth/callback.
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return origin + contextPath + AUTH_CALLBACK_PATH;
    }

    /**
     * Builds the scheme://host origin used for the OAuth callback URL, taken from the
     * {@code gravitee.attribute.request.original-url} attribute when present and
     * parsable, otherwise from the inbound request's scheme and host.
     */
    private static String resolveOrigin(HttpExecutionContext ctx) {
        String originalUrl = (String) ctx.getAttribute("gravitee.attribute.request.original-url");
        if (originalUrl != null && !originalUrl.isBlank()) {
            try {
                // resolve("/") keeps only the scheme and authority and drops the path, query and
                // fragment; the trailing slash is then removed.
                String origin = URI.create(originalUrl).resolve("/").toString();
                if (origin.endsWith("/")) {
                    origin = origin.substring(0, origin.length() - 1);
                }
                return origin;
            } catch (IllegalArgumentException e) {
                // fall through to the inbound request
            }
        }
        // This branch is used when the attribute is absent, blank or unparsable, and it takes the
        // scheme and host as the inbound request reports them.
        return ctx.request().scheme() + "://" + ctx.request().host();
    }

    private String buildAuthorizeUrl(PendingAuth pending, String state, String callbackUrl) {
        // The parameters follow a literal question mark, so authorizeUrl is used as a base without
        // a query of its own.
        StringBuilder sb = new StringBuilder(pending.authorizeUrl());
        sb.append("?response_type=code");
        sb.append("&client_id=").append(urlEncode(pending.clientId()));
        sb.append("&redirect_uri=").append(urlEncode(callbackUrl));
        sb.append("&state=").append(urlEncode(state));
        // Force the consent screen on every OAuth flow.
        sb.append("&prompt=consent");
        if (pending.scopes() != null && !pending.scopes().isEmpty()) {
            // The scopes are joined with spaces and then encoded, so [openid, email] becomes
            // scope=openid+email.
            sb.append("&scope=").append(urlEncode(String.join(" ", pending.scopes())));
        }
        // audience is sent only when it is non-blank.
        if (pending.audience() != null && !pending.audience().isBlank()) {
            sb.append("&audience=").append(urlEncode(pending.audience()));
        }
        return sb.toString();
    }

    private Completable interruptWithHtml(HttpExecutionContext ctx, int status, String html) {
        // Content-Length counts UTF-8 bytes, not characters, so a character such as é adds two.
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ctx.response().status(status);
        ctx.response().headers().set("Content-Type", "text/html; charset=UTF-8");
        ctx.response().headers().set("Content-Length", String.valueOf(bytes.length));
        ctx.response().chunks(Flowable.just(io.gravitee.gateway.api.buffer.Buffer.buffer(bytes)));
        return ctx.interrupt();
    }

    private static String errorHtml(String message) {
        // The message is escaped so that text from an exception or an IdP reply renders as text
        // and not as markup.
        return "<html><body><h1>Error</h1><p>" + escapeHtml(message) + "</p></body></html>";
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            // A null message produces an empty paragraph rather than an exception.
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String queryParam(HttpExecutionContext ctx, String name) {
        // Only the first value of a repeated parameter is used.
        String value = ctx.request().parameters().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String urlEncode(String value) {
        if (value == null) {
            // A null value, such as a missing client id, is encoded as an empty value rather than
            // failing.
            return "";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
