/*
 * Tests the MCP proxy reactor factory: it accepts a V4 MCP_PROXY API with an HTTP listener but
 * refuses an LLM_PROXY API and an MCP_PROXY API with a TCP listener. It also checks that create
 * builds an MCPProxyApiReactor and opens two vault caches named after the API id, and that start
 * leaves them alone while stop destroys exactly those two. A recording CacheManager and a
 * Configuration that answers every key with its default are the only collaborators the test
 * observes.
 */
package com.mineza.reactor.mcp_proxy;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.node.api.cache.Cache;
import io.gravitee.node.api.cache.CacheManager;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.vertx.rxjava3.core.Vertx;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class MCPProxyApiReactorFactoryTest {

    private final Vertx vertx = Vertx.vertx();
    private final List<String> createdCaches = new ArrayList<>();
    private final List<String> destroyedCaches = new ArrayList<>();

    /**
     * Records each cache name before delegating, so the test can compare the caches the factory
     * opened with the ones the reactor later destroys.
     */
    private final CacheManager cacheManager = new CacheManager() {
        @Override
        public <K, V> Cache<K, V> getOrCreateCache(String name) {
            createdCaches.add(name);
            return super.getOrCreateCache(name);
        }

        @Override
        public void destroy(String name) {
            destroyedCaches.add(name);
            super.destroy(name);
        }
    };

    /**
     * Returns the caller's default for every key, so the factory and reactor run on their built-in
     * defaults.
     */
    private final Configuration configuration = new Configuration() {
        @Override
        public <T> T getProperty(String key, Class<T> type, T defaultValue) {
            return defaultValue;
        }
    };

    @AfterEach
    void closeVertx() {
        // Waits for Vert.x to close so no event loop outlives the test.
        vertx.close().blockingAwait();
    }

    private MCPProxyApiReactorFactory factory() {
        // A minimal bean context holding only a Vert.x instance and a policy plugin manager;
        // refresh must run before the factory reads beans from it.
        var gatewayBeans = new GenericApplicationContext();
        gatewayBeans.registerBean(Vertx.class, () -> vertx);
        gatewayBeans.registerBean(PolicyPluginManager.class);
        gatewayBeans.refresh();
        // The context, configuration, an empty list as argument 18 and the recording cache manager
        // as argument 23 are the only values given; every other argument is null.
        return new MCPProxyApiReactorFactory(
            gatewayBeans, configuration, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, List.of(), null, null, null, null, cacheManager, null
        );
    }

    /**
     * Every API built here has the id "mcp-api", which is the id that appears in the expected
     * cache names.
     */
    private static Api api(ApiType type, Listener listener) {
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId("mcp-api");
        definition.setType(type);
        definition.setListeners(List.of(listener));
        return new Api(definition);
    }

    @Test
    void deploys_only_v4_mcp_proxy_apis_with_an_http_listener_and_releases_their_vault_caches_on_stop() throws Exception {
        var factory = factory();
        var listener = new HttpListener();
        listener.setPaths(List.of(new Path(null, "/mcp")));
        Api mcpApi = api(ApiType.MCP_PROXY, listener);
        assertThat(factory.canCreate(mcpApi)).isTrue();
        assertThat(factory.canCreate(api(ApiType.LLM_PROXY, new HttpListener()))).isFalse();
        // An anonymous Listener of type TCP stands for any listener that is not HTTP.
        assertThat(factory.canCreate(api(ApiType.MCP_PROXY, new Listener(ListenerType.TCP) {}))).isFalse();

        var reactor = factory.create(mcpApi);
        assertThat(reactor).isInstanceOf(MCPProxyApiReactor.class);
        // Cache names follow mcp-vault:<api id>:<purpose>, one for user tokens and one for pending
        // authorisations.
        assertThat(createdCaches).containsExactlyInAnyOrder("mcp-vault:mcp-api:user-tokens", "mcp-vault:mcp-api:pending-auth");

        reactor.start();
        // Starting the reactor must not release its caches.
        assertThat(destroyedCaches).isEmpty();
        reactor.stop();
        assertThat(destroyedCaches).containsExactlyInAnyOrderElementsOf(createdCaches);
    }
}
