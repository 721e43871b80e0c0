// Stand-in for the LLM proxy entrypoint plug-in: reads a JSON body's "model" ("group:model" or a bare id) into the endpoint and model attributes, and puts the normalized LLM request and response in the context.
package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequest;
import io.gravitee.gateway.reactive.api.context.llm.LlmResponse;
import io.reactivex.rxjava3.core.Completable;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;

public class LlmProxyEntrypointConnector implements EntrypointConnector {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * "grp:gpt-4" gives endpoint "grp:" and model "gpt-4"; a bare "gpt-4" gives endpoint "". An
     * LLM call (a body with a model) also gets its normalized request and response, which LLM
     * policies act on.
     */
    @Override
    public Completable handleRequest(HttpExecutionContext ctx) {
        return ctx
            .request()
            .bodyOrEmpty()
            .doOnSuccess(body -> {
                String contentType = ctx.request().headers().get("Content-Type");
                boolean json = contentType != null && contentType.contains("json") && body.length() > 0;
                JsonNode model = json ? MAPPER.readTree(body.getBytes()).get("model") : null;
                if (model != null && model.isTextual()) {
                    int separator = model.asText().indexOf(':');
                    ctx.setAttribute("gravitee.attribute.request.endpoint", model.asText().substring(0, separator + 1));
                    ctx.setAttribute("llmproxy.model", model.asText().substring(separator + 1));
                    ctx.setInternalAttribute("llmproxy.llm.request", new Request(ctx.request()));
                    ctx.setInternalAttribute("llmproxy.llm.response", new Response(ctx.response()));
                }
            })
            .ignoreElement();
    }

    /** The normalized LLM request: a view on the HTTP request. */
    @RequiredArgsConstructor
    static final class Request implements LlmRequest {

        @Delegate
        private final HttpPlainRequest request;
    }

    /** The normalized LLM response: a view on the HTTP response, filled once the endpoint answers. */
    @RequiredArgsConstructor
    static final class Response implements LlmResponse {

        @Delegate
        private final HttpPlainResponse response;
    }
}
