package com.mineza.common.mcp.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the JSON-RPC error answered when a request cannot reach its upstream MCP server because
 * the upstream credentials could not be resolved.
 */
public final class McpAuthErrorSerializer {

    static final String JSONRPC_VERSION = "2.0";
    /** MCP 2025-11-25: the client must have the user open a URL first. */
    static final int URL_ELICITATION_REQUIRED = -32042;
    /** In JSON-RPC's range of server-defined errors: the upstream needs credentials this request lacks. */
    static final int UPSTREAM_AUTHORIZATION_REQUIRED = -32001;
    static final String ELICITATION_MESSAGE = "Authorization is required. Open this URL to complete the authorization flow.";

    private McpAuthErrorSerializer() {}

    /**
     * Empty unless the credentials are unresolved ({@code resolved} is "false") for a type other than
     * "none". An elicitation-oauth request with its URL, on MCP 2025-11-25, gets the URL elicitation
     * error (-32042) listing that URL; any other gets -32001 with the credential type, and the URL
     * when there is one.
     */
    public static Optional<String> buildAuthErrorBody(
        String type,
        String resolved,
        String elicitationUrl,
        String elicitationId,
        Object requestId,
        McpProtocolVersion version
    ) {
        if (!"false".equals(resolved) || type == null || "none".equals(type)) {
            return Optional.empty();
        }
        final JsonRpcResponse.JsonRpcError error;
        if ("elicitation-oauth".equals(type) && elicitationUrl != null && elicitationId != null && version == McpProtocolVersion.V2025_11_25) {
            Map<String, Object> elicitation = new LinkedHashMap<>();
            elicitation.put("mode", "url");
            elicitation.put("elicitationId", elicitationId);
            elicitation.put("url", elicitationUrl);
            elicitation.put("message", ELICITATION_MESSAGE);
            error = new JsonRpcResponse.JsonRpcError(URL_ELICITATION_REQUIRED, "URL elicitation required", Map.of("elicitations", List.of(elicitation)));
        } else {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", type);
            if (elicitationUrl != null) {
                data.put("url", elicitationUrl);
            }
            error = new JsonRpcResponse.JsonRpcError(UPSTREAM_AUTHORIZATION_REQUIRED, "Upstream authorization required", data);
        }
        try {
            return Optional.of(GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(new JsonRpcResponse(JSONRPC_VERSION, requestId, null, error)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize the auth error of type " + type, e);
        }
    }
}
