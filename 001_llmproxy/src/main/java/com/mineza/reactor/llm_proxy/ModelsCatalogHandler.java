/*
 * Serves the catalog of models available through the API, and exposes the list of active LLM
 * endpoints that ModelRouter and StoredResponseRouter also search. handle writes a JSON model list
 * as a 200 response, built by asking each LLM connector for its models under its group name. It
 * completes at once, since no upstream call is made.
 */
package com.mineza.reactor.llm_proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.endpoint.ManagedEndpoint;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.stream.Stream;

class ModelsCatalogHandler {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final EndpointManager endpointManager;

    ModelsCatalogHandler(EndpointManager endpointManager) {
        this.endpointManager = endpointManager;
    }

    /**
     * Body, content type and status are set synchronously on the response; the returned
     * Completable only signals completion.
     */
    Completable handle(HttpExecutionContext ctx) {
        ctx.response().body(Buffer.buffer(buildModels().toString()));
        ctx.response().headers().add("Content-Type", "application/json");
        ctx.response().status(200);
        return Completable.complete();
    }

    /** A managed endpoint paired with its connector narrowed to an {@link LLMProxyEndpointSyncConnector}. */
    record LlmEndpoint(ManagedEndpoint endpoint, LLMProxyEndpointSyncConnector connector) {}

    /** The active endpoints backed by an {@link LLMProxyEndpointSyncConnector}, paired with their connector. */
    static Stream<LlmEndpoint> llmEndpoints(EndpointManager endpointManager) {
        // Endpoints whose connector is not an LLMProxyEndpointSyncConnector are dropped, so
        // callers get only those that can list and look up models.
        return endpointManager.all().stream().flatMap(ep -> {
            BaseEndpointConnector endpointConnector = ep.getConnector();
            return endpointConnector instanceof LLMProxyEndpointSyncConnector llm
                    ? Stream.of(new LlmEndpoint(ep, llm))
                    : Stream.empty();
        });
    }

    /**
     * Each model id the connector reports becomes one entry {id, object: "model", owned_by: group
     * name}, with the id passed through exactly as the connector formats it using the ':'
     * separator.
     */
    private ObjectNode buildModels() {
        List<ObjectNode> models = llmEndpoints(endpointManager)
                .flatMap(ep -> ep.connector()
                        .models(ep.endpoint().getGroup().getDefinition().getName(), Character.toString(AttributesUtils.MODEL_IDENTIFIER_SEPARATOR))
                        .stream()
                        .map(model -> OBJECT_MAPPER
                                .createObjectNode()
                                .put("id", model)
                                .put("object", "model")
                                .put(
                                        "owned_by",
                                        ep.endpoint()
                                                .getGroup()
                                                .getDefinition()
                                                .getName())))
                .toList();

        // The entries are wrapped as {object: "list", data: [...]}, and the data array is empty
        // when no LLM endpoint is active.
        ObjectNode objectNode = OBJECT_MAPPER.createObjectNode().put("object", "list");
        objectNode.putArray("data").addAll(models);
        return objectNode;
    }
}
