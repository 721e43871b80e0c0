/*
 * Turns an MCP request that needs user authorization into a serialized JSON-RPC reply with its
 * HTTP status, or into an empty result when the request does not qualify. The request must carry
 * per-request metadata under an implemented protocol version and use one of three methods. Whether
 * the reply is a success or an error depends only on whether the request's client-capabilities
 * metadata has an elicitation object with a url key.
 */
package com.mineza.reactor.mcp_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpVersionSupport;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds the URL-mode elicitation reply for a request that cannot be upstreamed without user authorization.
 *
 * <p>Clients declaring URL elicitation get an HTTP 200 {@code input_required} result wrapping an
 * {@code elicitation/create} url-mode input request; other clients get an HTTP 400 {@code -32021} error
 * listing the required URL-elicitation capability.
 */
final class UrlElicitationResponse {

    /**
     * Only these methods can receive an elicitation reply; any other method, such as tools/list,
     * yields empty.
     */
    private static final Set<String> INPUT_REQUIRED_METHODS = Set.of("tools/call", "resources/read", "prompts/get");

    static final String RESULT_TYPE_INPUT_REQUIRED = "input_required";
    static final String MESSAGE =
        "Authorization is required. Open this URL to complete the authorization flow.";

    private UrlElicitationResponse() {}

    /**
     * Status is 200 when the body carries the input_required result and 400 when it carries the
     * error.
     */
    record Reply(int status, String body) {}

    /**
     * Builds the elicitation reply, or empty when the request, protocol version or method does not allow one.
     */
    static Optional<Reply> build(JsonRpcRequest request, McpProtocolVersion version, String elicitationId, String url) {
        // Any null argument, a version without per-request metadata, or an unimplemented version
        // returns empty, and no reply is built.
        if (
            request == null ||
            url == null ||
            elicitationId == null ||
            version == null ||
            !version.carriesPerRequestMetadata() ||
            !McpVersionSupport.isImplemented(version) ||
            !INPUT_REQUIRED_METHODS.contains(request.method())
        ) {
            return Optional.empty();
        }
        JsonRpcResponse response;
        if (declaresUrlElicitation(request)) {
            // Result and error are mutually exclusive, so the error slot is null here, and that
            // null drives the 200 status below.
            response = new JsonRpcResponse(request.jsonrpc(), request.id(), inputRequired(elicitationId, url), null);
        } else {
            response = new JsonRpcResponse(
                request.jsonrpc(),
                request.id(),
                null,
                new JsonRpcResponse.JsonRpcError(
                    -32021,
                    "Authorization is required, and it is done by opening a URL: the client must declare URL elicitation",
                    Map.of("requiredCapabilities", Map.of("elicitation", Map.of("url", Map.of())))
                )
            );
        }
        int status = response.error() == null ? 200 : 400;
        try {
            return Optional.of(new Reply(status, GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response)));
        } catch (Exception e) {
            // A serialization failure is rethrown unchecked, naming the method.
            throw new IllegalStateException("Cannot serialize the URL elicitation for " + request.method(), e);
        }
    }

    /**
     * LinkedHashMap keeps the JSON key order, giving
     * {"resultType":"input_required","inputRequests":{"<id>":{"method":"elicitation/create","params":{"mode":"url","message":…,"url":…}}}}.
     */
    private static Map<String, Object> inputRequired(String elicitationId, String url) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("mode", "url");
        params.put("message", MESSAGE);
        params.put("url", url);
        Map<String, Object> elicitation = new LinkedHashMap<>();
        elicitation.put("method", "elicitation/create");
        elicitation.put("params", params);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultType", RESULT_TYPE_INPUT_REQUIRED);
        result.put("inputRequests", Map.of(elicitationId, elicitation));
        return result;
    }

    /**
     * Whether the request's client capabilities declare URL-mode elicitation explicitly.
     */
    private static boolean declaresUrlElicitation(JsonRpcRequest request) {
        // Missing metadata, a non-object elicitation value, or an elicitation object without a url
        // key all yield false; for example {"elicitation":{"form":{}}} is false.
        return GraviteeCommonMcpUtils
            .metaNode(request, "io.modelcontextprotocol/clientCapabilities")
            .map(capabilities -> capabilities.path("elicitation"))
            .filter(JsonNode::isObject)
            .map(elicitation -> elicitation.has("url"))
            .orElse(false);
    }
}
