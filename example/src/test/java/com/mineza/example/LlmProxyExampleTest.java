package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.reactor.GatewayHttpServer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.llm.LlmProviderServer;

class LlmProxyExampleTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static LlmProviderServer provider;
    private static GatewayHttpServer gateway;

    @BeforeAll
    static void deploy() throws Exception {
        provider = new LlmProviderServer(0);
        gateway = new GatewayHttpServer(0);
        LlmProxyExample.deploy(gateway, LlmProxyExample.api(provider.url()));
    }

    @AfterAll
    static void stop() {
        gateway.close();
        provider.close();
    }

    static HttpResponse<String> send(GatewayHttpServer server, String method, String path, String body) throws Exception {
        var request = HttpRequest
            .newBuilder(URI.create("http://localhost:" + server.port() + "/llm" + path))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode chat(String model) throws Exception {
        var response = send(gateway, "POST", "/chat/completions", """
            {"model": "%s", "messages": [{"role": "user", "content": "hello"}]}""".formatted(model));
        return MAPPER.readTree(response.body());
    }

    @Test
    void models_lists_the_models_of_every_llm_endpoint() throws Exception {
        var response = send(gateway, "GET", "/models", null);

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type")).contains("application/json");
        assertThat(MAPPER.readTree(response.body()).findValuesAsText("id"))
            .contains("openai:gpt-4o", "openai:fast", "openai:text-embedding-3-small", "mistral:smart", "gpt-4o-mini");
    }

    @Test
    void each_model_goes_to_the_endpoint_that_serves_it() throws Exception {
        // round robin inside a group
        assertThat(chat("openai:gpt-4o").get("served_by").asText() + chat("openai:gpt-4o").get("served_by").asText())
            .isIn("/a/v1/b/v1", "/b/v1/a/v1");
        // a bare id: the lowest priority value wins, then the endpoint declared first
        assertThat(chat("gpt-4o").get("served_by").asText()).isEqualTo("/c/v1");
        assertThat(chat("gpt-4o-mini").get("served_by").asText()).isEqualTo("/a/v1");
        // an alias reaches the upstream under the model's name
        JsonNode smart = chat("mistral:smart");
        assertThat(smart.get("model").asText()).isEqualTo("mistral-large");
        assertThat(smart.at("/choices/0/message/content").asText()).isEqualTo("You said: hello");

        var responses = send(gateway, "POST", "/responses", """
            {"model": "c:gpt-4o", "input": "stored"}""");
        assertThat(MAPPER.readTree(responses.body()).get("served_by").asText()).isEqualTo("/c/v1");
        var embeddings = send(gateway, "POST", "/embeddings", """
            {"model": "text-embedding-3-small", "input": "two words"}""");
        assertThat(MAPPER.readTree(embeddings.body()).at("/data/0/embedding/0").asInt()).isEqualTo(9);

        var unknown = send(gateway, "POST", "/chat/completions", """
            {"model": "openai:nope", "messages": []}""");
        assertThat(unknown.statusCode()).isEqualTo(400);
        assertThat(MAPPER.readTree(unknown.body()).at("/error/code").asText()).isEqualTo("model_not_found");
    }

    @Test
    void other_paths_pass_through_and_an_unexpected_error_answers_500() throws Exception {
        String id = MAPPER.readTree(send(gateway, "POST", "/responses", """
            {"model": "openai:gpt-4o", "input": "kept"}""").body()).get("id").asText();
        var stored = send(gateway, "GET", "/responses/" + id + "/input_items", null);
        assertThat(stored.statusCode()).isEqualTo(200);
        assertThat(MAPPER.readTree(stored.body()).at("/data/0/content").asText()).isEqualTo("kept");

        int closedPort;
        try (var socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (var broken = new GatewayHttpServer(0)) {
            LlmProxyExample.deploy(broken, LlmProxyExample.api("http://localhost:" + closedPort));
            var response = send(broken, "POST", "/chat/completions", """
                {"model": "openai:gpt-4o", "messages": []}""");
            assertThat(response.statusCode()).isEqualTo(500);
            assertThat(MAPPER.readTree(response.body()).at("/error/code").asText()).isEqualTo("internal_error");
        }
    }
}
