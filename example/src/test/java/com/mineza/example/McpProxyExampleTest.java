package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.reactor.GatewayHttpServer;
import io.vertx.rxjava3.core.Vertx;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.mcp.McpUpstreamServer;
import stubs.mcp.OAuthAuthorizationServer;

class McpProxyExampleTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String UPSTREAM_REPLY = "/result/content/0/text";
    private static McpUpstreamServer upstream;
    private static OAuthAuthorizationServer oauth;
    private static GatewayHttpServer gateway;
    private static Vertx vertx;
    private static String alice;

    @BeforeAll
    static void deploy() throws Exception {
        upstream = new McpUpstreamServer(0);
        oauth = new OAuthAuthorizationServer(0, Map.of(McpProxyExample.OAUTH_CLIENT_ID, McpProxyExample.OAUTH_CLIENT_SECRET));
        gateway = new GatewayHttpServer(0);
        vertx = Vertx.vertx();
        McpProxyExample.deploy(gateway, vertx, McpProxyExample.api(upstream.url(), oauth.url()), oauth.url());
        alice = McpProxyExample.jwt("alice");
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        upstream.close();
        oauth.close();
        vertx.close().blockingAwait();
    }

    static HttpResponse<String> get(String url) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String message, String... headers) throws Exception {
        var request = HttpRequest
            .newBuilder(URI.create("http://localhost:" + gateway.port() + "/mcp"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(message));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A tools/call of alice, with extra params (such as "_meta") and headers. */
    static HttpResponse<String> call(String tool, String extraParams, String... headers) throws Exception {
        return callAs(alice, tool, extraParams, headers);
    }

    static HttpResponse<String> callAs(String jwt, String tool, String extraParams, String... headers) throws Exception {
        String message = """
            {"jsonrpc": "2.0", "id": 7, "method": "tools/call", "params": {"name": "%s", "arguments": {"query": "mcp"}%s}}""".formatted(tool, extraParams);
        String[] all = new String[headers.length + 2];
        all[0] = "Authorization";
        all[1] = "Bearer " + jwt;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return post(message, all);
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    @Test
    void a_tool_call_reaches_the_upstream_under_the_upstream_tool_name() throws Exception {
        var response = call("search", "");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(json(response).at(UPSTREAM_REPLY).asText()).startsWith("docs_search found mcp | Authorization=null");
    }

    @Test
    void each_request_is_tagged_with_its_mcp_method_resource_type_and_tool_name() throws Exception {
        var headers = call("bearer_search", "").headers();

        assertThat(headers.firstValue("X-Mcp-Method")).contains("tools/call");
        assertThat(headers.firstValue("X-Mcp-Resource-Type")).contains("mcp-tool");
        assertThat(headers.firstValue("X-Mcp-Tool-Name")).contains("bearer_search");
    }

    @Test
    void flows_are_chosen_by_mcp_method() throws Exception {
        var list = post("{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"tools/list\"}", "Authorization", "Bearer " + alice);
        var ping = post("{\"jsonrpc\": \"2.0\", \"id\": 2, \"method\": \"ping\"}", "Authorization", "Bearer " + alice);

        assertThat(call("search", "").headers().firstValue("X-Mcp-Flow")).contains("tool calls");
        assertThat(list.headers().firstValue("X-Mcp-Flow")).contains("listing");
        assertThat(json(list).at("/result/tools/0/name").asText()).isEqualTo("docs_search");
        assertThat(ping.headers().firstValue("X-Mcp-Flow")).isEmpty();
    }

    @Test
    void upstream_credentials_are_resolved_in_each_mode() throws Exception {
        assertThat(json(call("passthrough_search", "")).at(UPSTREAM_REPLY).asText()).contains("Authorization=Bearer " + alice);
        assertThat(json(call("bearer_search", "")).at(UPSTREAM_REPLY).asText()).contains("Authorization=Bearer upstream-bearer-token");
        assertThat(json(call("api_key_search", "")).at(UPSTREAM_REPLY).asText()).contains("X-API-Key=upstream-api-key");
        assertThat(json(call("basic_search", "")).at(UPSTREAM_REPLY).asText()).contains("Authorization=Basic bWNwOnNlY3JldA==");
    }

    @Test
    void a_group_whose_name_extends_another_has_its_own_credentials() throws Exception {
        assertThat(json(call("bearer_admin_search", "")).at(UPSTREAM_REPLY).asText()).contains("Authorization=Bearer upstream-admin-token");
        assertThat(json(call("bearer_search", "")).at(UPSTREAM_REPLY).asText()).contains("Authorization=Bearer upstream-bearer-token");
    }

    @Test
    void an_unauthorized_upstream_is_answered_by_revision_and_client_capability() throws Exception {
        String urlElicitation = ", \"_meta\": {\"io.modelcontextprotocol/clientCapabilities\": {\"elicitation\": {\"url\": {}}}}";

        var inputRequired = call("oauth_search", urlElicitation, "MCP-Protocol-Version", "2026-07-28");
        assertThat(inputRequired.statusCode()).isEqualTo(200);
        assertThat(json(inputRequired).at("/result/resultType").asText()).isEqualTo("input_required");

        var capabilityMissing = call("oauth_search", "", "MCP-Protocol-Version", "2026-07-28");
        assertThat(capabilityMissing.statusCode()).isEqualTo(400);
        assertThat(json(capabilityMissing).at("/error/code").asInt()).isEqualTo(-32021);

        var older = call("oauth_search", "", "MCP-Protocol-Version", "2025-11-25");
        assertThat(json(older).at("/error/code").asInt()).isEqualTo(-32042);
        assertThat(json(older).at("/error/data/elicitations/0/url").asText()).contains("/mcp/.auth/initiate?state=");
    }

    @Test
    void the_oauth_vault_gets_a_token_by_the_authorization_code_flow_and_uses_it_upstream() throws Exception {
        // carol's token is cached, unlike alice's whose calls keep asking for authorization
        String carol = McpProxyExample.jwt("carol");
        String url = json(callAs(carol, "oauth_search", "", "MCP-Protocol-Version", "2025-11-25")).at("/error/data/elicitations/0/url").asText();

        var initiate = get(url);
        assertThat(initiate.statusCode()).isEqualTo(302);
        String authorize = initiate.headers().firstValue("Location").orElseThrow();
        assertThat(authorize).startsWith(oauth.url() + "/authorize?response_type=code&client_id=mcp-gateway");
        String callback = get(authorize).headers().firstValue("Location").orElseThrow();
        assertThat(callback).startsWith("http://localhost:" + gateway.port() + "/mcp/.auth/callback?code=");
        var done = get(callback);
        assertThat(done.statusCode()).isEqualTo(200);
        assertThat(done.body()).contains("Authorization complete");

        assertThat(json(callAs(carol, "oauth_search", "")).at(UPSTREAM_REPLY).asText()).matches(".*Authorization=Bearer [0-9a-f-]{36} .*");
    }

    @Test
    void the_auth_and_well_known_routes_skip_the_plan() throws Exception {
        assertThat(post("{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"tools/list\"}").statusCode()).isEqualTo(401);

        var metadata = get("http://localhost:" + gateway.port() + "/.well-known/oauth-protected-resource/mcp");
        assertThat(metadata.statusCode()).isEqualTo(200);
        assertThat(json(metadata).get("resource").asText()).isEqualTo("http://localhost:" + gateway.port() + "/mcp");
        var unknownState = get("http://localhost:" + gateway.port() + "/mcp/.auth/initiate?state=unknown");
        assertThat(unknownState.statusCode()).isEqualTo(400);
        assertThat(unknownState.body()).contains("Invalid or expired state parameter");
    }
}
