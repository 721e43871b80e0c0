package com.mineza.common.mcp.model;

/**
 * What one MCP message sent by a client parses to: a request, a notification, or the JSON-RPC error
 * that tells why it is neither. Exactly one of the three is set.
 */
public record ParseMcpRequest(JsonRpcRequest request, JsonRpcNotification notification, JsonRpcResponse.JsonRpcError error) {}
