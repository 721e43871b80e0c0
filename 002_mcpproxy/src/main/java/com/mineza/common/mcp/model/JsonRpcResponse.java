package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 response. It carries either a result or an error, so the absent one is left out
 * of its JSON; the id is always written, null when the request's id could not be read.
 */
public record JsonRpcResponse(
    String jsonrpc,
    Object id,
    @JsonInclude(JsonInclude.Include.NON_NULL) Object result,
    @JsonInclude(JsonInclude.Include.NON_NULL) JsonRpcError error
) {
    /**
     * A JSON-RPC 2.0 error object; data is left out of its JSON when null.
     */
    public record JsonRpcError(int code, String message, @JsonInclude(JsonInclude.Include.NON_NULL) Object data) {}
}
