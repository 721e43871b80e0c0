/*
 * Starts a model provider server from the stubs package, builds an LLM proxy API definition aimed
 * at it, and deploys that definition on a gateway HTTP server through the plug-in's reactor
 * factory. main only wires ports and URLs into api and deploy. deploy registers the connector and
 * policy plug-ins, refreshes a Spring context holding the policy beans, then hands the factory and
 * the definition to the gateway. api, group and endpoint assemble the definition as plain JSON
 * strings and model objects.
 */
package com.mineza.example;

import com.mineza.commons.llm_proxy.EndpointKey;
import com.mineza.commons.llm_proxy.ResponseId;
import com.mineza.reactor.llm_proxy.LLMProxyApiReactorFactory;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.policy.PolicyFactory;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.GatewayHttpServer;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import io.gravitee.plugin.policy.PolicyPluginManager;

import java.util.List;
import java.util.Set;

import org.springframework.context.support.GenericApplicationContext;

import stubs.llm.LlmProviderServer;
import stubs.llm.LlmProxyEndpointConnector;
import stubs.llm.LlmProxyEntrypointConnector;
import stubs.llm.PromptGuardPolicy;

/**
 * The host's part for the LLM proxy: the plug-in managers, the plug-in's factory, one deployed LLM
 * proxy API served on localhost. Settings: -Dllm.proxy.port (8082), -Dllm.provider.port (8090), and
 * -Dllm.down.port (8091), where nothing should listen: endpoint d, which is down, points there.
 */
public final class LlmProxyExample {

    private LlmProxyExample() {}

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads a system property as an int and falls back to the default when
        // it is unset or not a number, so -Dllm.provider.port=9000 moves the provider to 9000.
        var provider = new LlmProviderServer(Integer.getInteger("llm.provider.port", 8090));
        var gateway = new GatewayHttpServer(Integer.getInteger("llm.proxy.port", 8082));
        // Only a URL is built from the down port and nothing here opens it, so connections to
        // endpoint d fail unless another process listens on that port.
        deploy(gateway, api(provider.url(), "http://localhost:" + Integer.getInteger("llm.down.port", 8091)));
        System.out.println("LLM proxy API on http://localhost:" + gateway.port() + "/llm, provider stand-in on " + provider.url());
    }

    /** The host's part: its plug-ins and beans, the factory, and the API deployed on the gateway. */
    public static ApiReactor<Api> deploy(GatewayHttpServer gateway, io.gravitee.definition.model.v4.Api definition) throws Exception {
        var endpointConnectors = new EndpointConnectorPluginManager();
        // Each llm-proxy endpoint gets its own connector from its name and configuration JSON; the
        // lambda pairs the endpoint's key with an upstream response id and renders the pair with
        // toString, so the resulting id carries the endpoint's name.
        endpointConnectors.register(
            "llm-proxy",
            (group, name, configuration) ->
                new LlmProxyEndpointConnector(name, configuration, upstreamId -> new ResponseId(EndpointKey.of(name), upstreamId).toString())
        );
        var entrypointConnectors = new EntrypointConnectorPluginManager();
        // Registered under the same type name that the listener's Entrypoint uses in api, so the
        // two strings must change together.
        entrypointConnectors.register("llm-proxy", new LlmProxyEntrypointConnector());
        var policyPlugins = new PolicyPluginManager();
        // The manifest ties the policy id used by the guard step, llm-prompt-guard, to the policy
        // class and its configuration class.
        policyPlugins.register(new PolicyManifest("llm-prompt-guard", PromptGuardPolicy.class, PromptGuardPolicy.Configuration.class));
        var applicationContext = new GenericApplicationContext();
        applicationContext.registerBean(PolicyPluginFactory.class);
        applicationContext.registerBean(PolicyPluginManager.class, () -> policyPlugins);
        // refresh must come before the factory gets the context, since a GenericApplicationContext
        // serves beans only once refreshed.
        applicationContext.refresh();
        // the host's own HTTP policy factories: none are installed here
        var policyFactoryManager = new PolicyFactoryManager(PolicyFactory.class, Set.of());
        var factory = new LLMProxyApiReactorFactory(
            applicationContext, null, null, policyFactoryManager, entrypointConnectors, endpointConnectors, null, null, null, null, null,
            null, null, null, null, null, null, List.of(), null, null, null, null
        );
        // Returns the reactor the gateway built from the factory and the definition.
        return gateway.deploy(factory, definition);
    }

    /**
     * The LLM proxy API at /llm, with failover and a prompt guard policy: group "openai" with endpoints a and b at their own
     * base paths of the provider and d at the down URL, group "mistral" with endpoint c.
     */
    public static io.gravitee.definition.model.v4.Api api(String providerUrl, String downUrl) {
        var listener = new HttpListener();
        // The Path has no host, only the path /llm.
        listener.setPaths(List.of(new Path(null, "/llm")));
        listener.setEntrypoints(List.of(new Entrypoint("llm-proxy")));
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId("llm-proxy-example");
        definition.setType(ApiType.LLM_PROXY);
        definition.setListeners(List.of(listener));
        // the prompt guard runs on the request and the response, unless the client turns it off
        var guard = new Step();
        guard.setPolicy("llm-prompt-guard");
        guard.setConfiguration("{\"blockedWords\": [\"password\"]}");
        // With X-Prompt-Guard: off the expression is false and the step is skipped; a missing
        // header yields null, which is not 'off', so the guard runs; the response phase reads the
        // request's headers too, so that one header controls both phases.
        guard.setCondition("{#request.headers().get('X-Prompt-Guard') != 'off'}");
        var flow = new Flow();
        // The same Step object sits in both lists, so its configuration and condition are shared
        // by the request and response phases.
        flow.setRequest(List.of(guard));
        flow.setResponse(List.of(guard));
        definition.setFlows(List.of(flow));
        var failover = new Failover();
        // Only the enabled flag is set; every other failover setting keeps the Failover object's
        // defaults.
        failover.setEnabled(true);
        definition.setFailover(failover);
        // One model name appears on all four endpoints, at priority 1 on a, b and d and priority 0
        // on c; a and b share an entityId for it; a carries the alias fast and c the alias smart.
        definition.setEndpointGroups(List.of(
            group("openai",
                endpoint("a", providerUrl + "/a/v1", "BARE", """
                    {"name": "gpt-4o", "aliases": ["fast"], "priority": 1, "entityId": "model-gpt-4o"},
                    {"name": "gpt-4o-mini", "priority": 1}"""),
                endpoint("b", providerUrl + "/b/v1", "BARE_MODEL", """
                    {"name": "gpt-4o", "priority": 1, "entityId": "model-gpt-4o"},
                    {"name": "gpt-4o-mini", "priority": 1},
                    {"name": "text-embedding-3-small", "priority": 1}"""),
                endpoint("d", downUrl + "/d/v1", "BARE_MODEL", """
                    {"name": "gpt-4o", "priority": 1},
                    {"name": "legacy-model", "priority": 1}""")),
            group("mistral",
                endpoint("c", providerUrl + "/c/v1", "BARE_MODEL", """
                    {"name": "mistral-large", "aliases": ["smart"], "priority": 1, "entityId": "model-mistral-large"},
                    {"name": "gpt-4o", "priority": 0}"""))
        ));
        return definition;
    }

    public static EndpointGroup group(String name, Endpoint... endpoints) {
        var group = new EndpointGroup();
        group.setName(name);
        group.setType("llm-proxy");
        // List.of rejects null elements, so a null endpoint argument throws NullPointerException;
        // the list is also unmodifiable.
        group.setEndpoints(List.of(endpoints));
        return group;
    }

    public static Endpoint endpoint(String name, String target, String governance, String models) {
        var endpoint = new Endpoint();
        endpoint.setName(name);
        endpoint.setConfiguration("""
            {"target": "%s", "modelGovernance": {"policy": "%s"}, "models": [%s]}""".formatted(target, governance, models));
        return endpoint;
    }
}
