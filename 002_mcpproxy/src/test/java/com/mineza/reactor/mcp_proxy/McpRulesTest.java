/*
 * Tests two MCP rules. Parsing a client JSON-RPC message yields a request, a notification or an
 * error code. The credential resolver, for an endpoint in ELICITATION_OAUTH mode, resolves nothing
 * for a caller without a user and finds a stored token under the key user:client:group.
 */
package com.mineza.reactor.mcp_proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.PendingAuth;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamOAuthCredentials;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.DefaultHttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpResponse;
import io.gravitee.gateway.reactive.core.v4.endpoint.DefaultEndpointManager;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import java.util.List;
import org.junit.jupiter.api.Test;
import stubs.mcp.McpProxyEndpointConnector;

class McpRulesTest {

    @Test
    void a_client_message_parses_as_a_request_a_notification_or_a_json_rpc_error() {
        // -32700 is the JSON-RPC parse error, for text that is not JSON; -32600, on the next
        // lines, is the invalid-request code, here for a missing "jsonrpc" field and for a boolean
        // id.
        assertThat(GraviteeCommonMcpUtils.parseMcpClientRequest("{not json").error().code()).isEqualTo(-32700);
        assertThat(GraviteeCommonMcpUtils.parseMcpClientRequest("{\"method\": \"ping\", \"id\": 1}").error().code()).isEqualTo(-32600);
        assertThat(GraviteeCommonMcpUtils.parseMcpClientRequest("{\"jsonrpc\": \"2.0\", \"method\": \"ping\", \"id\": true}").error().code()).isEqualTo(-32600);
        // A message with no id is a notification.
        assertThat(GraviteeCommonMcpUtils.parseMcpClientRequest("{\"jsonrpc\": \"2.0\", \"method\": \"notifications/initialized\"}").notification().method())
            .isEqualTo("notifications/initialized");
        // A string id is kept as given, and getMethodParamName reads params.name, here "t".
        var request = GraviteeCommonMcpUtils.parseMcpClientRequest("{\"jsonrpc\": \"2.0\", \"method\": \"tools/call\", \"id\": \"a\", \"params\": {\"name\": \"t\"}}").request();
        assertThat(request.id()).isEqualTo("a");
        assertThat(GraviteeCommonMcpUtils.getMethodParamName(request)).contains("t");
    }

    @Test
    void elicitation_oauth_refuses_an_anonymous_caller_and_keys_tokens_by_user_and_client() {
        var endpoint = new Endpoint();
        endpoint.setName("upstream");
        endpoint.setConfiguration("{\"target\": \"http://localhost\", \"auth\": {\"mode\": \"ELICITATION_OAUTH\", \"clientId\": \"gw\"}}");
        var group = new EndpointGroup();
        group.setName("docs");
        // The group type must match the connector type registered with the plugin manager below,
        // or the endpoint manager has no connector for it.
        group.setType("mcp-proxy");
        group.setEndpoints(List.of(endpoint));
        var definition = new Api();
        definition.setEndpointGroups(List.of(group));
        var plugins = new EndpointConnectorPluginManager();
        plugins.register("mcp-proxy", McpProxyEndpointConnector::new);
        var caches = new CacheManager();
        Cache<String, UpstreamOAuthCredentials> tokens = caches.getOrCreateCache("tokens");
        Cache<String, PendingAuth> pending = caches.getOrCreateCache("pending");
        var resolver = new McpCredentialResolver(tokens, pending, new DefaultEndpointManager(definition, plugins));

        var anonymous = context();
        // A context with neither a user nor a client id: the resolver marks credentials as not
        // resolved and offers no elicitation URL.
        resolver.resolve(anonymous).blockingAwait();
        assertThat((String) anonymous.getAttribute("mcp.upstream.credentials.resolved")).isEqualTo("false");
        assertThat((String) anonymous.getAttribute("mcp.upstream.elicitation.url")).isNull();

        // The key is the user attribute, the OAuth client id and the endpoint group name, so alice
        // through client inspector on group docs gives "alice:inspector:docs".
        tokens.put("alice:inspector:docs", new UpstreamOAuthCredentials("t1", null, null, List.of()));
        var alice = context();
        alice.setAttribute("gravitee.attribute.user", "alice");
        alice.setAttribute("oauth.client_id", "inspector");
        resolver.resolve(alice).blockingAwait();
        // The stored access token comes back with the "Bearer " scheme in front.
        assertThat((String) alice.getAttribute("mcp.upstream.credentials.token")).isEqualTo("Bearer t1");
    }

    /**
     * A bare POST to /mcp with empty headers and no attributes set.
     */
    private static DefaultExecutionContext context() {
        return new DefaultExecutionContext(new DefaultHttpRequest("POST", "/mcp", "", new HttpHeaders(), null), new DefaultHttpResponse());
    }
}
