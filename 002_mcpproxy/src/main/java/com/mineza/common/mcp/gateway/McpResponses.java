package com.mineza.common.mcp.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.nio.charset.StandardCharsets;

/**
 * Answers a request with a JSON-RPC message written by the gateway itself, ending the request there.
 */
public final class McpResponses {

    /** Internal attribute holding the JSON-RPC error code answered, beside the request id's. */
    public static final String ATTR_INTERNAL_JSONRPC_ERROR_CODE = "analytics.tracing.genai.attributes.jsonrpc.error.code";

    private final HttpExecutionContext ctx;
    private final String body;
    /** A JSON-RPC response, an error one included, is sent with 200 unless told otherwise. */
    private int status = 200;

    private McpResponses(HttpExecutionContext ctx, String body) {
        this.ctx = ctx;
        this.body = body;
    }

    public static McpResponses of(HttpExecutionContext ctx, String body) {
        return new McpResponses(ctx, body);
    }

    public McpResponses status(int status) {
        this.status = status;
        return this;
    }

    /** Records the body's {@code error.code}, when it has one, for the request's analytics. */
    public McpResponses errorCodeFromBody() {
        try {
            JsonNode code = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(body).path("error").path("code");
            if (code.isInt()) {
                ctx.setInternalAttribute(ATTR_INTERNAL_JSONRPC_ERROR_CODE, code.intValue());
            }
        } catch (JsonProcessingException e) {
            // A body that is not JSON has no error code to record.
        }
        return this;
    }

    /** Writes the body as application/json with the status, then interrupts the request. */
    public Completable reply() {
        return Completable.defer(() -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ctx.response().status(status);
            ctx.response().headers().set("Content-Type", "application/json");
            ctx.response().headers().set("Content-Length", String.valueOf(bytes.length));
            ctx.response().chunks(Flowable.just(Buffer.buffer(bytes)));
            return ctx.interrupt();
        });
    }
}
