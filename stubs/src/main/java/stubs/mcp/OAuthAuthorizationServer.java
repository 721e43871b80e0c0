// Stand-in for an OAuth 2.0 authorization server on localhost: /authorize redirects back with a code, /token exchanges the code for an access token (authorization code grant).
package stubs.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthAuthorizationServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** What a code was issued for, checked again when it is exchanged. */
    private record Grant(String clientId, String redirectUri, String scope) {}

    private final Map<String, String> clients;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Clients: client id to client secret. Listens on localhost; port 0 picks a free one. */
    public OAuthAuthorizationServer(int port, Map<String, String> clients) throws IOException {
        this.clients = clients;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The user consents at once: the reply redirects to redirect_uri with a single-use code and the state. */
    private void authorize(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String redirectUri = query.get("redirect_uri");
            if (!"code".equals(query.get("response_type")) || !clients.containsKey(query.get("client_id")) || redirectUri == null) {
                reply(exchange, 400, Map.of("error", "invalid_request"));
                return;
            }
            String code = UUID.randomUUID().toString();
            // Any code_challenge in the query is not stored, so /token checks no PKCE verifier,
            // unlike a server that supports RFC 7636.
            grants.put(code, new Grant(query.get("client_id"), redirectUri, query.get("scope")));
            String state = query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + state);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Grant grant = grants.remove(String.valueOf(form.get("code")));
            // Unlike RFC 6749, client credentials are read only from the form and never from HTTP
            // Basic authentication, and a wrong client, a wrong secret or an unsupported
            // grant_type all give invalid_grant, not invalid_client or unsupported_grant_type.
            boolean valid =
                "authorization_code".equals(form.get("grant_type")) &&
                grant != null &&
                grant.clientId().equals(form.get("client_id")) &&
                clients.get(grant.clientId()).equals(form.get("client_secret")) &&
                grant.redirectUri().equals(form.get("redirect_uri"));
            if (!valid) {
                reply(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            Map<String, Object> token = new HashMap<>(Map.of("access_token", UUID.randomUUID().toString(), "token_type", "Bearer", "expires_in", 3600));
            if (grant.scope() != null) {
                token.put("scope", grant.scope());
            }
            // RFC 6749 requires Cache-Control: no-store on token replies; this stub sends only
            // Content-Type.
            reply(exchange, 200, token);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
