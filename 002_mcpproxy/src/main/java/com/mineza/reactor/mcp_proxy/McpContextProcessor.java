/*
 * Reads the HTTP request body as an MCP JSON-RPC message and records what it asks for as execution
 * context attributes. execute passes the body text to setMcpResourceAttributes, which parses it
 * once. It then stores the parsed request, its id and the header-supplied protocol version as
 * internal attributes, and sets the public method attribute. Only tools/call, prompts/get and
 * resources/read also get a resource type, and only tools/call gets a tool name.
 */
package com.mineza.reactor.mcp_proxy;

import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Extracts MCP method and tool name from the JSON-RPC request body and stores them
 * as execution context attributes.
 *
 * <p>Uses {@link GraviteeCommonMcpUtils} for parsing.
 */
public class McpContextProcessor {

    private static final Logger log = NodeLoggerFactory.getLogger(McpContextProcessor.class);

    static final String ATTR_MCP_METHOD = "mcp_method";
    static final String ATTR_MCP_RESOURCE_TYPE = "mcp_resource_type";
    static final String ATTR_MCP_TOOL_NAME = "mcp_tool_name";
    static final String ATTR_INTERNAL_MCP_REQUEST = "mcp.request";
    static final String ATTR_INTERNAL_MCP_PROTOCOL_VERSION = "mcp.protocol.version";
    static final String HEADER_MCP_PROTOCOL_VERSION = "MCP-Protocol-Version";
    static final String RESOURCE_TYPE_TOOL = "mcp-tool";
    static final String RESOURCE_TYPE_PROMPT = "mcp-prompt";
    static final String RESOURCE_TYPE_RESOURCE = "mcp-resource";

    private static final Set<String> DISCOVERY_METHODS = Set.of(
        "tools/list",
        "ping",
        "initialize",
        "resources/list",
        "prompts/list"
    );

    /**
     * Reads the request body, parses it,
     * and stores discovered MCP attributes in the context.
     */
    public Completable execute(HttpPlainExecutionContext ctx) {
        // bodyOrEmpty still emits when there is no content, so this chain runs for bodiless
        // requests too; the blank check in setMcpResourceAttributes covers that case.
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(body -> {
                setMcpResourceAttributes(ctx, body.toString());
                return Completable.complete();
            });
    }

    void setMcpResourceAttributes(HttpPlainExecutionContext ctx, String body) {
        if (body == null || body.isBlank()) {
            return;
        }

        ParseMcpRequest parsed = GraviteeCommonMcpUtils.parseMcpClientRequest(body);
        // A parse error leaves the context untouched, so no internal or public attribute is set
        // for a malformed body.
        if (parsed.error() != null) {
            return;
        }

        // The request, its JSON-RPC id and the protocol revision the client speaks are what an
        // auth-required reply is built from.
        if (parsed.request() != null) {
            ctx.setInternalAttribute(ATTR_INTERNAL_MCP_REQUEST, parsed.request());
            ctx.setInternalAttribute(MCPProxyApiReactor.ATTR_JSONRPC_REQUEST_ID, parsed.request().id());
        }
        // The version is read from the MCP-Protocol-Version header, not from the body, and is
        // stored only when McpProtocolVersion.of yields a value; notifications get it too.
        McpProtocolVersion
            .of(ctx.request().headers().get(HEADER_MCP_PROTOCOL_VERSION))
            .ifPresent(version -> ctx.setInternalAttribute(ATTR_INTERNAL_MCP_PROTOCOL_VERSION, version));

        // A request takes precedence over a notification; a message with neither stops here, after
        // the internal attributes are already stored.
        String method = extractMethod(parsed);
        if (method == null) {
            return;
        }

        ctx.setAttribute(ATTR_MCP_METHOD, method);

        // Discovery methods such as tools/list or initialize keep the method attribute but get no
        // resource type or tool name.
        if (DISCOVERY_METHODS.contains(method)) {
            return;
        }

        String resourceType = resolveResourceType(method);
        if (resourceType != null) {
            ctx.setAttribute(ATTR_MCP_RESOURCE_TYPE, resourceType);
            // Only tool calls get a name attribute; prompts/get and resources/read receive a
            // resource type but no name.
            if ("tools/call".equals(method)) {
                String resourceName = resolveResourceName(parsed);
                if (resourceName != null) {
                    ctx.setAttribute(ATTR_MCP_TOOL_NAME, resourceName);
                }
            }
        }
    }

    private String extractMethod(ParseMcpRequest parsed) {
        if (parsed.request() != null) {
            return parsed.request().method();
        }
        if (parsed.notification() != null) {
            return parsed.notification().method();
        }
        return null;
    }

    /**
     * Maps the three invocation methods to resource types, e.g. "prompts/get" gives mcp-prompt;
     * any other method yields null, so the caller sets no type.
     */
    private static String resolveResourceType(String method) {
        return switch (method) {
            case "tools/call" -> RESOURCE_TYPE_TOOL;
            case "prompts/get" -> RESOURCE_TYPE_PROMPT;
            case "resources/read" -> RESOURCE_TYPE_RESOURCE;
            default -> null;
        };
    }

    /**
     * Notifications yield null here; for a request the name is looked up from its params, and an
     * absent name becomes null so no tool name attribute is written.
     */
    private String resolveResourceName(ParseMcpRequest parsed) {
        if (parsed.request() == null) {
            return null;
        }

        return GraviteeCommonMcpUtils.getMethodParamName(parsed.request()).orElse(null);
    }
}
