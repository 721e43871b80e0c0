package com.mineza.common.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 notification: a call without an id, to which no response is sent.
 *
 * @param params the notification's params, or null when it has none
 */
public record JsonRpcNotification(String jsonrpc, String method, JsonNode params) {}
