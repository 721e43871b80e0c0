// Stand-in for an LLM provider (an OpenAI-style API on localhost): answers chat completions, responses and embeddings from the request it gets.
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Any base path works: {base}/chat/completions, {base}/responses, {base}/responses/{id}[/input_items],
 * {base}/embeddings. Each reply names the base path it was called on in "served_by".
 */
public class LlmProviderServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern OPERATION = Pattern.compile("(?<base>.*?)/(?<op>chat/completions|embeddings|responses)(?:/(?<id>[^/]+)(?<rest>/input_items)?)?");

    private final Map<String, ObjectNode> responses = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    /** Listens on localhost; port 0 picks a free one. */
    public LlmProviderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher matcher = OPERATION.matcher(exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonNode request = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
            boolean post = exchange.getRequestMethod().equals("POST");
            JsonNode reply = !matcher.matches() ? null : switch (matcher.group("op")) {
                case "chat/completions" -> post && matcher.group("id") == null ? chat(request) : null;
                case "embeddings" -> post && matcher.group("id") == null ? embeddings(request) : null;
                default -> post && matcher.group("id") == null ? storeResponse(request) : storedResponse(matcher.group("id"), matcher.group("rest"));
            };
            if (reply instanceof ObjectNode object) {
                // served_by is not an OpenAI field; every reply that reaches this line gets it,
                // for example "/v1" for a call on /v1/chat/completions.
                object.put("served_by", matcher.group("base"));
            }
            int status = reply == null ? 404 : 200;
            if (reply == null) {
                reply = MAPPER.createObjectNode().set("error", MAPPER.createObjectNode().put("message", "No route for " + exchange.getRequestURI().getPath()));
            }
            byte[] out = MAPPER.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    private ObjectNode chat(JsonNode request) {
        JsonNode messages = request.path("messages");
        String last = messages.isEmpty() ? "" : messages.get(messages.size() - 1).path("content").asText();
        // Unlike the OpenAI API, no model runs here: the content only echoes the text of the last
        // message after "You said: ", and the reply has no created or usage fields.
        ObjectNode reply = MAPPER.createObjectNode().put("id", "chatcmpl-" + ids.incrementAndGet()).put("object", "chat.completion");
        reply.put("model", request.path("model").asText());
        ObjectNode choice = reply.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop");
        choice.putObject("message").put("role", "assistant").put("content", "You said: " + last);
        return reply;
    }

    /** One vector per input text: its length, its share of letters and its share of spaces. */
    private ObjectNode embeddings(JsonNode request) {
        JsonNode input = request.path("input");
        ObjectNode reply = MAPPER.createObjectNode().put("object", "list").put("model", request.path("model").asText());
        ArrayNode data = reply.putArray("data");
        for (JsonNode text : input.isArray() ? input : MAPPER.createArrayNode().add(input)) {
            String value = text.asText();
            double size = Math.max(1, value.length());
            ArrayNode vector = data.addObject().put("object", "embedding").put("index", data.size() - 1).putArray("embedding");
            // Unlike OpenAI embeddings, each vector holds just three numbers worked out from the
            // text itself: for "ab c" they are 4, then 3/4 = 0.75 letters, then 1/4 = 0.25 spaces.
            vector.add(value.length()).add(value.chars().filter(Character::isLetter).count() / size).add(value.chars().filter(c -> c == ' ').count() / size);
        }
        return reply;
    }

    private ObjectNode storeResponse(JsonNode request) {
        ObjectNode reply = MAPPER.createObjectNode().put("id", "resp-" + ids.incrementAndGet()).put("object", "response");
        reply.put("model", request.path("model").asText()).put("output_text", "You said: " + request.path("input").asText());
        reply.set("input", request.path("input"));
        responses.put(reply.get("id").asText(), reply);
        return reply;
    }

    private ObjectNode storedResponse(String id, String rest) {
        ObjectNode stored = responses.get(id);
        if (stored == null || rest == null) {
            return stored == null ? null : stored.deepCopy();
        }
        ObjectNode items = MAPPER.createObjectNode().put("object", "list");
        items.putArray("data").addObject().put("type", "message").put("role", "user").set("content", stored.get("input"));
        return items;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
