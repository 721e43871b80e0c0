package com.mineza.common.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 request: a call that carries an id (a string or a number) and expects a response.
 *
 * @param params the request's params, or null when it has none
 */
public record JsonRpcRequest(String jsonrpc, Object id, String method, JsonNode params) {}
