/*
 * End-to-end tests that start a stub LLM provider and a gateway server, deploy the example API
 * into the gateway, and drive it over real HTTP with the JDK client. One gateway, provider and
 * reactor are set up once in deploy, shared by every test and closed in stop. Variants are
 * deployed on other paths of the same gateway through deployAt, so the default "/llm" API stays as
 * built. Replies are parsed with one shared ObjectMapper and checked for routing through their
 * served_by field, failover, stored responses, model resolution, policies and error bodies.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.commons.llm_proxy.EndpointKey;
import com.mineza.commons.llm_proxy.ResponseId;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.DefaultHttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpResponse;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.GatewayHttpServer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.llm.LlmProviderServer;

class LlmProxyExampleTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static LlmProviderServer provider;
    private static GatewayHttpServer gateway;
    private static ApiReactor<Api> reactor;
    /**
     * URL of a port that was bound and then released, used for endpoint d, whose calls the tests
     * expect to fail.
     */
    private static String downUrl;

    @BeforeAll
    static void deploy() throws Exception {
        provider = new LlmProviderServer(0);
        gateway = new GatewayHttpServer(0);
        int downPort;
        // ServerSocket(0) binds a free ephemeral port; try-with-resources closes it right away, so
        // the port number is known but nothing listens on it.
        try (var socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        downUrl = "http://localhost:" + downPort;
        // The reactor is kept so a test can hand it a request context directly, without going
        // through HTTP.
        reactor = LlmProxyExample.deploy(gateway, LlmProxyExample.api(provider.url(), downUrl));
    }

    /** The example's API deployed again at another path, changed. */
    static void deployAt(String path, Consumer<io.gravitee.definition.model.v4.Api> change) throws Exception {
        // A fresh definition is built from the same provider and down URLs so the change cannot
        // touch the default API's definition.
        var definition = LlmProxyExample.api(provider.url(), downUrl);
        // The id gets the path as a suffix so it differs from the default API's, e.g.
        // "/llm-force-next" gives "llm-proxy/llm-force-next".
        definition.setId("llm-proxy" + path);
        ((HttpListener) definition.getListeners().getFirst()).setPaths(List.of(new Path(null, path)));
        // The change runs before deploy so it is part of what the gateway deploys.
        change.accept(definition);
        LlmProxyExample.deploy(gateway, definition);
    }

    @AfterAll
    static void stop() {
        gateway.close();
        provider.close();
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        return sendAt("/llm", method, path, body, headers);
    }

    static HttpResponse<String> sendAt(String api, String method, String path, String body, String... headers) throws Exception {
        var request = HttpRequest
            .newBuilder(URI.create("http://localhost:" + gateway.port() + api + path))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Extra headers come as alternating name and value pairs; HttpRequest.Builder.headers
        // rejects an empty array, so it is called only when pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts a one-message chat completion for the given model and returns the parsed reply body.
     */
    static JsonNode chat(String model) throws Exception {
        var response = send("POST", "/chat/completions", """
            {"model": "%s", "messages": [{"role": "user", "content": "hello"}]}""".formatted(model));
        return MAPPER.readTree(response.body());
    }

    @Test
    void models_lists_the_models_of_every_llm_endpoint() throws Exception {
        var response = send("GET", "/models", null);

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type")).contains("application/json");
        // findValuesAsText collects every "id" field at any depth, so the list covers all models
        // in the reply.
        assertThat(MAPPER.readTree(response.body()).findValuesAsText("id"))
            .contains("openai:gpt-4o", "openai:fast", "openai:text-embedding-3-small", "mistral:smart", "gpt-4o-mini");
    }

    @Test
    void each_model_goes_to_the_endpoint_that_serves_it() throws Exception {
        // round robin inside a group
        assertThat(chat("openai:gpt-4o-mini").get("served_by").asText() + chat("openai:gpt-4o-mini").get("served_by").asText())
            .isIn("/a/v1/b/v1", "/b/v1/a/v1");
        // a bare id: the lowest priority value wins, then the endpoint declared first
        assertThat(chat("gpt-4o").get("served_by").asText()).isEqualTo("/c/v1");
        assertThat(chat("gpt-4o-mini").get("served_by").asText()).isEqualTo("/a/v1");
        // an alias reaches the upstream under the model's name
        JsonNode smart = chat("mistral:smart");
        assertThat(smart.get("model").asText()).isEqualTo("mistral-large");
        assertThat(smart.at("/choices/0/message/content").asText()).isEqualTo("You said: hello");

        var responses = send("POST", "/responses", """
            {"model": "c:gpt-4o", "input": "stored"}""");
        assertThat(MAPPER.readTree(responses.body()).get("served_by").asText()).isEqualTo("/c/v1");
        var embeddings = send("POST", "/embeddings", """
            {"model": "text-embedding-3-small", "input": "two words"}""");
        assertThat(MAPPER.readTree(embeddings.body()).at("/data/0/embedding/0").asInt()).isEqualTo(9);

        var unknown = send("POST", "/chat/completions", """
            {"model": "openai:nope", "messages": []}""");
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(MAPPER.readTree(unknown.body()).at("/error/code").asText()).isEqualTo("model_not_found");
        // In the text block "\\\"" becomes \" in the JSON, a literal quote in the model name; the
        // error message must carry that quote unharmed after a JSON round trip.
        var quoted = send("POST", "/chat/completions", """
            {"model": "openai:no\\"pe", "messages": []}""");
        assertThat(MAPPER.readTree(quoted.body()).at("/error/message").asText()).isEqualTo("The requested model 'openai:no\"pe' does not exist.");
    }

    @Test
    void a_stored_response_is_fetched_from_the_endpoint_that_minted_its_id() throws Exception {
        String id = MAPPER.readTree(send("POST", "/responses", """
            {"model": "mistral:smart", "input": "kept"}""").body()).get("id").asText();
        // The minted id carries the key of the endpoint that answered, c here, although the
        // request named the mistral group; parse gives an Optional, so contains also fails on an
        // unparsable id.
        assertThat(ResponseId.parse(id)).map(ResponseId::endpointKey).contains(EndpointKey.of("c"));

        // A GET has no body and thus no model, so the endpoint can only come from the id in the
        // path.
        JsonNode stored = MAPPER.readTree(send("GET", "/responses/" + id, null).body());
        assertThat(stored.get("served_by").asText()).isEqualTo("/c/v1");
        assertThat(stored.get("output_text").asText()).isEqualTo("You said: kept");
        JsonNode items = MAPPER.readTree(send("GET", "/responses/" + id + "/input_items", null).body());
        assertThat(items.at("/data/0/content").asText()).isEqualTo("kept");
    }

    @Test
    void a_failing_endpoint_is_retried_on_the_next_one() throws Exception {
        // the group rotates over a, b and d; d is down, so its turn fails over
        for (int i = 0; i < 3; i++) {
            var response = send("POST", "/chat/completions", """
                {"model": "openai:gpt-4o", "messages": [{"role": "user", "content": "again"}]}""");
            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(MAPPER.readTree(response.body()).get("served_by").asText()).isIn("/a/v1", "/b/v1");
        }
    }

    @Test
    void with_force_next_a_failing_best_ordered_endpoint_is_left_for_a_live_one() throws Exception {
        // In this variant d has the best priority but is down; with force next its failure must
        // move on to a instead of answering.
        deployAt("/llm-force-next", definition -> {
            definition.getFailover().setForceNextEndpointOnFailure(true);
            definition.setEndpointGroups(List.of(LlmProxyExample.group("openai",
                LlmProxyExample.endpoint("d", downUrl + "/d/v1", "BARE_MODEL", "{\"name\": \"gpt-4o\", \"priority\": 0}"),
                LlmProxyExample.endpoint("a", provider.url() + "/a/v1", "BARE_MODEL", "{\"name\": \"gpt-4o\", \"priority\": 1}"))));
        });

        var response = sendAt("/llm-force-next", "POST", "/chat/completions", """
            {"model": "openai:gpt-4o", "messages": [{"role": "user", "content": "again"}]}""");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(MAPPER.readTree(response.body()).get("served_by").asText()).isEqualTo("/a/v1");
    }

    @Test
    void each_request_resolves_a_model_or_alias_to_its_entity_id() {
        var ctx = new DefaultExecutionContext(
            new DefaultHttpRequest("GET", "/llm/models", "/models", new HttpHeaders(), null),
            new DefaultHttpResponse()
        );
        // blockingAwait waits until the reactor has finished handling, so the resolver is read
        // only after the request has run.
        reactor.handle(ctx).blockingAwait();

        EntityResolver resolver = ctx.entityResolver();
        assertThat(resolver.resolve("model", "openai:fast")).isEqualTo("model-gpt-4o");
        assertThat(resolver.resolve("model", "fast")).isEqualTo("model-gpt-4o");
        assertThat(resolver.resolve("model", "c:smart")).isEqualTo("model-mistral-large");
        // The bare alias "smart" is returned unchanged instead of being mapped to an entity id,
        // unlike "fast" above.
        assertThat(resolver.resolve("model", "smart")).isEqualTo("smart");
    }

    @Test
    void an_llm_policy_runs_on_the_request_and_the_response_when_its_condition_holds() throws Exception {
        String prompt = """
            {"model": "openai:gpt-4o-mini", "messages": [{"role": "user", "content": "my password is 1234"}]}""";
        var blocked = send("POST", "/chat/completions", prompt);
        assertThat(blocked.statusCode()).isEqualTo(400);
        assertThat(MAPPER.readTree(blocked.body()).at("/error/code").asText()).isEqualTo("prompt_blocked");

        // With the guard header set to off the policy's condition fails, so it runs in neither
        // phase: the request passes and no guard header is added.
        var guardOff = send("POST", "/chat/completions", prompt, "X-Prompt-Guard", "off");
        assertThat(guardOff.statusCode()).isEqualTo(200);
        assertThat(guardOff.headers().firstValue("X-Llm-Prompt-Guard")).isEmpty();

        var passed = send("POST", "/chat/completions", """
            {"model": "openai:gpt-4o-mini", "messages": [{"role": "user", "content": "hello"}]}""");
        assertThat(passed.statusCode()).isEqualTo(200);
        // The header shows the policy also ran on the response after the request phase let the
        // prompt through.
        assertThat(passed.headers().firstValue("X-Llm-Prompt-Guard")).contains("passed");
    }

    @Test
    void other_paths_pass_through_and_an_unexpected_error_answers_500() throws Exception {
        var files = send("GET", "/files", null);
        assertThat(files.statusCode()).isEqualTo(404);
        // A path with no LLM handling is passed to endpoint a as it is, and the stub's own 404
        // body names the upstream path it received.
        assertThat(MAPPER.readTree(files.body()).at("/error/message").asText()).isEqualTo("No route for /a/v1/files");

        // only endpoint d, which is down, serves this model: without failover, its error answers
        deployAt("/llm-no-failover", definition -> definition.getFailover().setEnabled(false));
        var response = sendAt("/llm-no-failover", "POST", "/chat/completions", """
            {"model": "legacy-model", "messages": []}""");
        assertThat(response.statusCode()).isEqualTo(500);
        assertThat(MAPPER.readTree(response.body()).at("/error/code").asText()).isEqualTo("internal_error");
        // with failover, d is left out once its call failed, so no endpoint serves the model any more
        var failedOver = send("POST", "/chat/completions", """
            {"model": "legacy-model", "messages": []}""");
        assertThat(MAPPER.readTree(failedOver.body()).at("/error/code").asText()).isEqualTo("model_not_found");
        assertThat(MAPPER.readTree(failedOver.body()).at("/error/message").asText()).isEqualTo("The requested model 'legacy-model' does not exist.");
    }
}
