// Stand-in for the MCP endpoint connector plug-in: forwards each JSON-RPC body to its upstream MCP server with the credentials resolved for the request, and lists the upstream's tools with a token.
package stubs.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamAuthDescriptor;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.slf4j.Logger;

/** Configuration: {"target": the upstream MCP URL, "auth": the upstream authentication, as an UpstreamAuthDescriptor}. */
public class McpProxyEndpointConnector implements McpEndpointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyEndpointConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String groupName;
    private final String target;
    private final UpstreamAuthDescriptor auth;

    public McpProxyEndpointConnector(String groupName, String endpointName, String configuration) {
        this.groupName = groupName;
        try {
            JsonNode config = MAPPER.readTree(configuration);
            target = config.path("target").asText();
            auth = config.hasNonNull("auth") ? MAPPER.treeToValue(config.get("auth"), UpstreamAuthDescriptor.class) : null;
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new UncheckedIOException("Invalid configuration of endpoint " + endpointName, e);
        }
    }

    @Override
    public String id() {
        return "mcp-proxy";
    }

    @Override
    public String endpointGroupId() {
        return groupName;
    }

    @Override
    public boolean supportsUpstreamAuth() {
        return auth != null && auth.mode() != UpstreamAuthDescriptor.Mode.NONE;
    }

    @Override
    public UpstreamAuthDescriptor upstreamAuthDescriptor() {
        return auth;
    }

    /** The credentials are the header the credential resolver named, with its token. */
    @Override
    public Completable connect(HttpExecutionContext ctx) {
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMap(body -> {
                HttpRequest.Builder request = post(body.getBytes());
                String version = ctx.request().headers().get("MCP-Protocol-Version");
                if (version != null) {
                    request.header("MCP-Protocol-Version", version);
                }
                String headerName = ctx.getAttribute("mcp.upstream.credentials.header-name");
                String token = ctx.getAttribute("mcp.upstream.credentials.token");
                if (headerName != null && token != null) {
                    request.header(headerName, token);
                }
                return Single.fromCompletionStage(CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
            })
            .doOnSuccess(response -> {
                ctx.response().status(response.statusCode());
                response.headers().firstValue("Content-Type").ifPresent(type -> ctx.response().headers().set("Content-Type", type));
                ctx.response().body(Buffer.buffer(response.body()));
            })
            .ignoreElement();
    }

    @Override
    public Completable triggerCapabilitiesSyncWithToken(String accessToken) {
        HttpRequest request = post("{\"jsonrpc\":\"2.0\",\"id\":\"capabilities-sync\",\"method\":\"tools/list\"}".getBytes())
            .header("Authorization", "Bearer " + accessToken)
            .build();
        return Single
            .fromCompletionStage(CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()))
            .doOnSuccess(response ->
                log.info("Endpoint group {}: the upstream lists the tools {}", groupName, MAPPER.readTree(response.body()).at("/result/tools").findValuesAsText("name"))
            )
            .ignoreElement();
    }

    private HttpRequest.Builder post(byte[] body) {
        return HttpRequest
            .newBuilder(URI.create(target))
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream");
    }
}
