// Stand-in for the LLM endpoint connector plug-in: serves the models of its configuration and forwards each request to its upstream.
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Configuration: {"target": upstream base URL, "models": [{"name", "aliases", "priority"}],
 * "modelGovernance": {"policy": PREFIXED | BARE_MODEL | BARE_ALIAS | BARE, "aliasOnly"}}.
 */
public class LlmProxyEndpointConnector implements LLMProxyEndpointSyncConnector {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final UnaryOperator<String> responseIdMinter;
    private final String target;
    private final JsonNode models;
    private final boolean aliasOnly;
    private final String policy;

    /** The minter turns an upstream response id into the id clients get, one that names this endpoint. */
    public LlmProxyEndpointConnector(String endpointName, String configuration, UnaryOperator<String> responseIdMinter) {
        this.responseIdMinter = responseIdMinter;
        try {
            JsonNode config = MAPPER.readTree(configuration);
            target = config.path("target").asText();
            models = config.path("models");
            aliasOnly = config.path("modelGovernance").path("aliasOnly").asBoolean();
            policy = config.path("modelGovernance").path("policy").asText("PREFIXED");
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new UncheckedIOException("Invalid configuration of endpoint " + endpointName, e);
        }
    }

    @Override
    public String id() {
        return "llm-proxy";
    }

    @Override
    public Collection<String> models() {
        List<String> names = new ArrayList<>();
        models.forEach(model -> names.add(model.path("name").asText()));
        return names;
    }

    @Override
    public Collection<String> models(String prefix, String separator) {
        return exposed(prefix, separator).keySet();
    }

    @Override
    public Function<String, ? extends Collection<SupportedModel>> supportedModelsLookupFunction(String prefix, String separator) {
        Map<String, List<SupportedModel>> exposed = exposed(prefix, separator);
        return id -> exposed.getOrDefault(id, List.of());
    }

    /** Each id a model is served under: its name (unless alias-only) and aliases, prefixed, and bare where the policy allows. */
    private Map<String, List<SupportedModel>> exposed(String prefix, String separator) {
        Map<String, List<SupportedModel>> ids = new LinkedHashMap<>();
        for (JsonNode model : models) {
            var supported = new SupportedModel(model.path("name").asText(), model.path("priority").asInt());
            List<String> names = new ArrayList<>();
            if (!aliasOnly) {
                names.add(supported.modelName());
                if (policy.equals("BARE_MODEL") || policy.equals("BARE")) {
                    ids.computeIfAbsent(supported.modelName(), k -> new ArrayList<>()).add(supported);
                }
            }
            for (JsonNode alias : model.path("aliases")) {
                names.add(alias.asText());
                if (policy.equals("BARE_ALIAS") || policy.equals("BARE")) {
                    ids.computeIfAbsent(alias.asText(), k -> new ArrayList<>()).add(supported);
                }
            }
            names.forEach(name -> ids.computeIfAbsent(prefix + separator + name, k -> new ArrayList<>()).add(supported));
        }
        return ids;
    }

    /**
     * Sends the request to target + pathInfo, the body's model set to the one routing chose, and
     * copies the reply back; a created response gets a minted id.
     */
    @Override
    public Completable connect(HttpExecutionContext ctx) {
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMap(body -> {
                String override = ctx.getAttribute("llmproxy.model.override");
                String model = override != null ? override : ctx.getAttribute("llmproxy.model");
                byte[] payload = body.getBytes();
                if (model != null && payload.length > 0 && MAPPER.readTree(payload) instanceof ObjectNode json && json.has("model")) {
                    payload = MAPPER.writeValueAsBytes(json.put("model", model));
                }
                HttpRequest request = HttpRequest
                    .newBuilder(URI.create(target + ctx.request().pathInfo()))
                    .method(ctx.request().method(), HttpRequest.BodyPublishers.ofByteArray(payload))
                    .header("Content-Type", "application/json")
                    .build();
                return Single.fromCompletionStage(CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()));
            })
            .doOnSuccess(response -> {
                ctx.response().status(response.statusCode());
                response.headers().firstValue("Content-Type").ifPresent(type -> ctx.response().headers().set("Content-Type", type));
                byte[] reply = response.body();
                if (
                    ctx.request().method().equals("POST") &&
                    ctx.request().pathInfo().equals("/responses") &&
                    response.statusCode() / 100 == 2 &&
                    MAPPER.readTree(reply) instanceof ObjectNode created &&
                    created.hasNonNull("id")
                ) {
                    reply = MAPPER.writeValueAsBytes(created.put("id", responseIdMinter.apply(created.get("id").asText())));
                }
                ctx.response().body(Buffer.buffer(reply));
            })
            .ignoreElement();
    }
}
