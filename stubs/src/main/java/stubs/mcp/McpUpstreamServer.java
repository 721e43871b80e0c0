// Stand-in for an upstream MCP server: the MCP Java SDK's stateless server on localhost, whose docs_search tool answers with the query and the credentials it received.
package stubs.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;

public class McpUpstreamServer implements AutoCloseable {

    /** The request headers that carry credentials, as the tool reports them. */
    private static final String[] CREDENTIAL_HEADERS = { "Authorization", "X-API-Key" };

    private final Server jetty;
    private final McpStatelessSyncServer server;

    /** Serves MCP at /mcp on localhost; port 0 picks a free one. */
    public McpUpstreamServer(int port) throws Exception {
        var transport = HttpServletStatelessServerTransport
            .builder()
            .jsonMapper(new JacksonMcpJsonMapper(new ObjectMapper()))
            .messageEndpoint("/mcp")
            .contextExtractor(request -> {
                Map<String, Object> credentials = new HashMap<>();
                for (String header : CREDENTIAL_HEADERS) {
                    if (request.getHeader(header) != null) {
                        credentials.put(header, request.getHeader(header));
                    }
                }
                return McpTransportContext.create(credentials);
            })
            .build();
        var docsSearch = McpSchema.Tool
            .builder()
            .name("docs_search")
            .description("Searches the documentation")
            .inputSchema(Map.of("type", "object", "properties", Map.of("query", Map.of("type", "string"))))
            .build();
        server = McpServer
            .sync(transport)
            .serverInfo("upstream-docs", "1.0")
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
            .toolCall(docsSearch, (context, call) -> {
                // The tool searches nothing: it echoes the tool name, the query and each
                // credential header, and a header that was not sent shows as null.
                StringBuilder text = new StringBuilder(call.name()).append(" found ").append(call.arguments().get("query"));
                for (String header : CREDENTIAL_HEADERS) {
                    text.append(" | ").append(header).append('=').append(context.get(header));
                }
                return McpSchema.CallToolResult.builder().addTextContent(text.toString()).build();
            })
            .build();
        jetty = new Server(new InetSocketAddress("localhost", port));
        var handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(transport), "/mcp");
        jetty.setHandler(handler);
        jetty.start();
    }

    public String url() {
        return "http://localhost:" + ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort() + "/mcp";
    }

    @Override
    public void close() throws Exception {
        server.close();
        jetty.stop();
    }
}
