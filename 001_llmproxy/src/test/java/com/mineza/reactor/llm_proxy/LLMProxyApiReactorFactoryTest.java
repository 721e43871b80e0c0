/*
 * Checks that the LLM proxy factory accepts only v4 LLM_PROXY APIs that have an HTTP listener,
 * that it builds an LLMProxyApiReactor for such an API, and that handling a request through that
 * reactor leaves an internal attribute holding a content type pattern that matches image/png but
 * not application/json.
 */
package com.mineza.reactor.llm_proxy;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.DefaultHttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpResponse;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.plugin.policy.PolicyPluginManager;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class LLMProxyApiReactorFactoryTest {

    /**
     * Only the application context and one empty list are real; every other dependency is null, so
     * canCreate, create and handle in this test all run without them.
     */
    private final LLMProxyApiReactorFactory factory = new LLMProxyApiReactorFactory(
        context(), null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, List.of(), null, null, null, null
    );

    /**
     * The policy plugin beans can be looked up only once the context is refreshed, because a
     * GenericApplicationContext rejects bean lookups before refresh.
     */
    private static GenericApplicationContext context() {
        var context = new GenericApplicationContext();
        context.registerBean(PolicyPluginFactory.class);
        context.registerBean(PolicyPluginManager.class);
        context.refresh();
        return context;
    }

    /**
     * Builds a definition with a fixed id, the given type and a single listener, so each check
     * below can vary just the type or just the listener kind.
     */
    private static Api api(ApiType type, Listener listener) {
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId("llm-api");
        definition.setType(type);
        definition.setListeners(List.of(listener));
        return new Api(definition);
    }

    @Test
    void accepts_only_v4_llm_proxy_apis_with_an_http_listener_and_builds_their_reactor() throws Exception {
        Api llmApi = api(ApiType.LLM_PROXY, new HttpListener());
        assertThat(factory.canCreate(llmApi)).isTrue();
        assertThat(factory.canCreate(api(ApiType.PROXY, new HttpListener()))).isFalse();
        // The type is right but the only listener is TCP, so the API is refused, since an HTTP
        // listener is required.
        assertThat(factory.canCreate(api(ApiType.LLM_PROXY, new Listener(ListenerType.TCP) {}))).isFalse();

        var reactor = factory.create(llmApi);
        assertThat(reactor).isInstanceOf(LLMProxyApiReactor.class);

        var ctx = new DefaultExecutionContext(
            new DefaultHttpRequest("GET", "/llm/models", "/models", new HttpHeaders(), null),
            new DefaultHttpResponse()
        );
        // blockingAwait lets the handling finish before the attribute it sets is read.
        reactor.handle(ctx).blockingAwait();
        Pattern pattern = ctx.getInternalAttribute("override.loggable.content.type.pattern");
        assertThat(pattern.matcher("image/png").matches()).isTrue();
        assertThat(pattern.matcher("application/json").matches()).isFalse();
    }
}
