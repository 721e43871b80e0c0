/*
 * Starts an upstream MCP server and an OAuth authorization server from the stubs package, builds
 * an MCP proxy API definition aimed at them, deploys it on a gateway HTTP server through the
 * plug-in's reactor factory, then prints a JWT for the API's plan. deploy wires both connector
 * managers, a refreshed Spring context holding Vert.x and the policy beans, and an HTTP policy
 * factory. api, group and flow assemble the definition. JWT_SECRET is shared between the plan's
 * security configuration and jwt, which signs with it. The values in TOOLS name endpoint groups
 * that api defines, so the two must stay in step.
 */
package com.mineza.example;

import com.mineza.reactor.mcp_proxy.MCPProxyApiReactorFactory;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.definition.model.v4.plan.Plan;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.policy.HttpPolicyFactory;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.GatewayHttpServer;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.configuration.EnvironmentConfiguration;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.vertx.rxjava3.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.support.GenericApplicationContext;

import stubs.mcp.McpProxyEndpointConnector;
import stubs.mcp.McpProxyEntrypointConnector;
import stubs.mcp.McpUpstreamServer;
import stubs.mcp.OAuthAuthorizationServer;
import stubs.mcp.ResponseHeadersPolicy;

/**
 * The host's part for the MCP proxy: the plug-in managers, the gateway beans, the plug-in's factory,
 * one deployed MCP proxy API served on localhost. Settings: -Dmcp.proxy.port (8083),
 * -Dmcp.upstream.port (9001), -Dmcp.oauth.port (9002).
 */
public final class McpProxyExample {

    /** The HMAC secret of the API's JWT plan. */
    public static final String JWT_SECRET = "mcp-example-plan-secret-32-bytes!";
    /**
     * The client id and secret are used twice: main registers them with the OAuth server, and api
     * writes them into the elicitation-oauth group, so both sides hold the same pair.
     */
    public static final String OAUTH_CLIENT_ID = "mcp-gateway";
    public static final String OAUTH_CLIENT_SECRET = "mcp-gateway-secret";

    /** Each upstream credential mode has its endpoint group; each group serves the upstream's docs_search under an exposed name. */
    private static final Map<String, McpProxyEntrypointConnector.Tool> TOOLS = Map.of(
        "search", new McpProxyEntrypointConnector.Tool("none", "docs_search"),
        "passthrough_search", new McpProxyEntrypointConnector.Tool("passthrough", "docs_search"),
        "bearer_search", new McpProxyEntrypointConnector.Tool("bearer", "docs_search"),
        "bearer_admin_search", new McpProxyEntrypointConnector.Tool("bearer-admin", "docs_search"),
        "api_key_search", new McpProxyEntrypointConnector.Tool("api-key", "docs_search"),
        "basic_search", new McpProxyEntrypointConnector.Tool("basic", "docs_search"),
        "oauth_search", new McpProxyEntrypointConnector.Tool("elicitation-oauth", "docs_search")
    );

    private McpProxyExample() {}

    public static void main(String[] args) throws Exception {
        // Each port comes from a system property with the default shown, read by
        // Integer.getInteger, which also falls back to it on a value that is not a number.
        var upstream = new McpUpstreamServer(Integer.getInteger("mcp.upstream.port", 9001));
        var oauth = new OAuthAuthorizationServer(Integer.getInteger("mcp.oauth.port", 9002), Map.of(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET));
        var gateway = new GatewayHttpServer(Integer.getInteger("mcp.proxy.port", 8083));
        // The OAuth URL goes both into the definition's elicitation-oauth group and, through
        // deploy, to the entrypoint connector as the authorization server.
        deploy(gateway, Vertx.vertx(), api(upstream.url(), oauth.url()), oauth.url());
        System.out.println("MCP proxy API on http://localhost:" + gateway.port() + "/mcp, upstream MCP server " + upstream.url() + ", OAuth server " + oauth.url());
        // The printed token carries subject alice and client_id mcp-inspector, signed with
        // JWT_SECRET.
        System.out.println("A JWT of the API's plan for user alice: " + jwt("alice"));
    }

    /** The host's part: its plug-ins and beans, the factory, and the API deployed on the gateway. */
    public static ApiReactor<Api> deploy(GatewayHttpServer gateway, Vertx vertx, io.gravitee.definition.model.v4.Api definition, String authorizationServer)
        throws Exception {
        var endpointConnectors = new EndpointConnectorPluginManager();
        // The constructor reference is the connector factory, called once per endpoint of an
        // mcp-proxy group.
        endpointConnectors.register("mcp-proxy", McpProxyEndpointConnector::new);
        var entrypointConnectors = new EntrypointConnectorPluginManager();
        // One entrypoint connector holds TOOLS and the authorization server URL; each Tool names a
        // group from api, for example bearer_search to bearer, so renaming a group means changing
        // TOOLS as well.
        entrypointConnectors.register("mcp-proxy", new McpProxyEntrypointConnector(TOOLS, authorizationServer));
        var policyPlugins = new PolicyPluginManager();
        policyPlugins.register(new PolicyManifest("response-headers", ResponseHeadersPolicy.class, ResponseHeadersPolicy.Configuration.class));
        // This single instance is shared: the context exposes it as a bean, and the
        // HttpPolicyFactory built below receives the same object.
        var policyPluginFactory = new PolicyPluginFactory();
        var gatewayBeans = new GenericApplicationContext();
        gatewayBeans.registerBean(Vertx.class, () -> vertx);
        gatewayBeans.registerBean(PolicyPluginFactory.class, () -> policyPluginFactory);
        gatewayBeans.registerBean(PolicyPluginManager.class, () -> policyPlugins);
        // Refreshed before use, because a GenericApplicationContext serves beans only after
        // refresh.
        gatewayBeans.refresh();
        // The manager is keyed on HttpPolicyFactory and holds one instance built over the shared
        // plug-in factory.
        var policyFactoryManager = new PolicyFactoryManager(HttpPolicyFactory.class, Set.of(new HttpPolicyFactory(policyPluginFactory)));
        // Only the context, an EnvironmentConfiguration, the policy factory manager, both
        // connector managers, an empty list and a CacheManager are supplied; the other arguments
        // are null.
        var factory = new MCPProxyApiReactorFactory(
            gatewayBeans, new EnvironmentConfiguration(), null, policyFactoryManager, entrypointConnectors, endpointConnectors, null, null, null, null,
            null, null, null, null, null, null, null, List.of(), null, null, null, null, new CacheManager(), null
        );
        return gateway.deploy(factory, definition);
    }

    /** A token of the API's JWT plan for the user, issued to the client "mcp-inspector". */
    public static String jwt(String user) throws Exception {
        // Only a subject and client_id are set, so the token has no issue time and no expiry
        // claim.
        var claims = new JWTClaimsSet.Builder().subject(user).claim("client_id", "mcp-inspector").build();
        var token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        // MACSigner rejects HMAC secrets shorter than 256 bits, so JWT_SECRET must stay at least
        // 32 bytes long.
        token.sign(new MACSigner(JWT_SECRET));
        // serialize gives the compact header.payload.signature form.
        return token.serialize();
    }

    /**
     * The MCP proxy API at /mcp, behind a JWT plan: one endpoint group per upstream credential mode,
     * all at the upstream MCP server, and two flows chosen by MCP method that tag the response.
     */
    public static io.gravitee.definition.model.v4.Api api(String upstreamUrl, String oauthUrl) {
        var listener = new HttpListener();
        // Unlike the other lists here, the paths sit in a mutable ArrayList, so code holding the
        // listener can add or remove paths; List.of would throw on such a change.
        listener.setPaths(new ArrayList<>(List.of(new Path(null, "/mcp"))));
        listener.setEntrypoints(List.of(new Entrypoint("mcp-proxy")));
        var plan = new Plan();
        plan.setId("jwt");
        // The secret is spliced into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        plan.setSecurity(new PlanSecurity("jwt", "{\"secret\": \"" + JWT_SECRET + "\"}"));
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId("mcp-proxy-example");
        definition.setType(ApiType.MCP_PROXY);
        definition.setListeners(List.of(listener));
        definition.setPlans(List.of(plan));
        // All seven groups point at the same upstream URL and differ only in their auth object,
        // from none, which has no auth, to ELICITATION_OAUTH with authorize and token URLs on the
        // OAuth server.
        definition.setEndpointGroups(List.of(
            group("none", upstreamUrl, null),
            group("passthrough", upstreamUrl, "{\"mode\": \"PASSTHROUGH\"}"),
            group("bearer", upstreamUrl, "{\"mode\": \"BEARER\", \"token\": \"upstream-bearer-token\"}"),
            group("bearer-admin", upstreamUrl, "{\"mode\": \"BEARER\", \"token\": \"upstream-admin-token\"}"),
            group("api-key", upstreamUrl, "{\"mode\": \"API_KEY\", \"apiKey\": \"upstream-api-key\"}"),
            group("basic", upstreamUrl, "{\"mode\": \"BASIC\", \"username\": \"mcp\", \"password\": \"secret\"}"),
            group("elicitation-oauth", upstreamUrl, """
                {"mode": "ELICITATION_OAUTH", "authorizeUrl": "%1$s/authorize", "tokenUrl": "%1$s/token",
                 "clientId": "%2$s", "clientSecret": "%3$s", "scopes": ["docs.read"]}""".formatted(oauthUrl, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET))
        ));
        // A tools/call response gets four headers and a tools/list response two; the {#...} values
        // are expressions over context attributes such as mcp_method, and a method matched by
        // neither selector gets neither flow's headers.
        definition.setFlows(List.of(
            flow("tool calls", "tools/call", """
                {"X-Mcp-Flow": "tool calls", "X-Mcp-Method": "{#context.getAttribute('mcp_method')}",
                 "X-Mcp-Resource-Type": "{#context.getAttribute('mcp_resource_type')}", "X-Mcp-Tool-Name": "{#context.getAttribute('mcp_tool_name')}"}"""),
            flow("listing", "tools/list", "{\"X-Mcp-Flow\": \"listing\", \"X-Mcp-Method\": \"{#context.getAttribute('mcp_method')}\"}")
        ));
        return definition;
    }

    private static EndpointGroup group(String name, String upstreamUrl, String auth) {
        var endpoint = new Endpoint();
        endpoint.setName(name + "-upstream");
        // auth is inserted as raw JSON; the null passed for group none formats as the text null,
        // giving {"target": "<url>", "auth": null}.
        endpoint.setConfiguration("{\"target\": \"%s\", \"auth\": %s}".formatted(upstreamUrl, auth));
        var group = new EndpointGroup();
        group.setName(name);
        // The type must equal the name under which deploy registers the endpoint connector.
        group.setType("mcp-proxy");
        group.setEndpoints(List.of(endpoint));
        return group;
    }

    /** A flow for one MCP method, setting response headers. */
    private static Flow flow(String name, String method, String headers) {
        var selector = new McpSelector();
        // Set.of(method) makes each flow select exactly one MCP method.
        selector.setMethods(Set.of(method));
        var step = new Step();
        step.setPolicy("response-headers");
        // headers must already be a JSON object; the step configuration becomes {"headers":
        // {...}}.
        step.setConfiguration("{\"headers\": " + headers + "}");
        var flow = new Flow();
        flow.setName(name);
        flow.setSelectors(List.of(selector));
        // The step runs in the response phase only; the flow has no request steps.
        flow.setResponse(List.of(step));
        return flow;
    }
}
