// Stand-in for the MCP proxy entrypoint plug-in: exposes upstream tools under its own names, routing each tools/call to the endpoint group that serves it, and answers the protected resource metadata (RFC 9728).
package stubs.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class McpProxyEntrypointConnector implements EntrypointConnector {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String WELL_KNOWN = "/.well-known/oauth-protected-resource";

    /** An exposed tool: the endpoint group that serves it and its name there. */
    public record Tool(String endpointGroup, String upstreamName) {}

    private final Map<String, Tool> tools;
    private final String authorizationServer;

    public McpProxyEntrypointConnector(Map<String, Tool> tools, String authorizationServer) {
        this.tools = tools;
        this.authorizationServer = authorizationServer;
    }

    @Override
    public Completable handleRequest(HttpExecutionContext ctx) {
        String contextPath = ctx.request().contextPath();
        if (contextPath.startsWith(WELL_KNOWN + "/")) {
            return protectedResourceMetadata(ctx, contextPath.substring(WELL_KNOWN.length()));
        }
        return ctx
            .request()
            .bodyOrEmpty()
            .doOnSuccess(body -> {
                JsonNode message = body.length() == 0 ? MAPPER.missingNode() : MAPPER.readTree(body.getBytes());
                Tool tool = "tools/call".equals(message.path("method").asText()) ? tools.get(message.path("params").path("name").asText()) : null;
                if (tool != null) {
                    ctx.setAttribute("gravitee.attribute.request.endpoint", tool.endpointGroup());
                    ctx.setInternalAttribute("mcp.tool.name", tool.upstreamName());
                }
            })
            .ignoreElement();
    }

    /** The resource is the API's URL, protected by the configured authorization server. */
    private Completable protectedResourceMetadata(HttpExecutionContext ctx, String resourcePath) {
        return Completable.defer(() -> {
            String origin = URI.create(ctx.getAttribute("gravitee.attribute.request.original-url")).resolve("/").toString();
            byte[] metadata = MAPPER.writeValueAsBytes(
                Map.of("resource", origin.substring(0, origin.length() - 1) + resourcePath, "authorization_servers", List.of(authorizationServer))
            );
            ctx.response().status(200);
            ctx.response().headers().set("Content-Type", "application/json");
            ctx.response().chunks(Flowable.just(Buffer.buffer(metadata)));
            return ctx.interrupt();
        });
    }
}
