package com.mineza.common.mcp.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.model.JsonRpcNotification;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;

import java.util.Optional;

/**
 * Reading of MCP (JSON-RPC 2.0) messages.
 */
public final class GraviteeCommonMcpUtils {

    /** The mapper MCP messages are read and written with. */
    public static final ObjectMapper mcpJsonMapper = new ObjectMapper();

    static final String JSONRPC_VERSION = "2.0";
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;

    private GraviteeCommonMcpUtils() {}

    /**
     * Parses one message a client sent. Text that is not JSON gives a parse error (-32700). JSON that
     * is not a single JSON-RPC 2.0 call, with "jsonrpc": "2.0" and a method, gives an invalid request
     * error (-32600), as does an id that is neither a string nor a number. A call with an id is a
     * request; one without is a notification.
     */
    public static ParseMcpRequest parseMcpClientRequest(String body) {
        final JsonNode root;
        try {
            root = mcpJsonMapper.readTree(body);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return error(PARSE_ERROR, "Parse error");
        }
        // Empty text reads as a missing node rather than failing.
        if (root == null || root.isMissingNode()) {
            return error(PARSE_ERROR, "Parse error");
        }
        if (!root.isObject() || !JSONRPC_VERSION.equals(root.path("jsonrpc").textValue()) || !root.path("method").isTextual()) {
            return error(INVALID_REQUEST, "Invalid Request");
        }
        final String method = root.get("method").textValue();
        final JsonNode params = root.get("params");
        if (!root.has("id")) {
            return new ParseMcpRequest(null, new JsonRpcNotification(JSONRPC_VERSION, method, params), null);
        }
        final JsonNode id = root.get("id");
        if (!id.isTextual() && !id.isNumber()) {
            return error(INVALID_REQUEST, "Invalid Request");
        }
        final Object idValue = id.isTextual() ? id.textValue() : id.numberValue();
        return new ParseMcpRequest(new JsonRpcRequest(JSONRPC_VERSION, idValue, method, params), null, null);
    }

    /**
     * The request's {@code params.name} (the tool or prompt it names), when it is a string.
     */
    public static Optional<String> getMethodParamName(JsonRpcRequest request) {
        return Optional.ofNullable(request.params())
            .map(params -> params.get("name"))
            .filter(JsonNode::isTextual)
            .map(JsonNode::textValue);
    }

    /**
     * The value under {@code key} in the request's {@code params._meta}, when there is one.
     */
    public static Optional<JsonNode> metaNode(JsonRpcRequest request, String key) {
        return Optional.ofNullable(request.params())
            .map(params -> params.get("_meta"))
            .map(meta -> meta.get(key));
    }

    private static ParseMcpRequest error(int code, String message) {
        return new ParseMcpRequest(null, null, new JsonRpcResponse.JsonRpcError(code, message, null));
    }
}
