/*
 * Routes each LLM proxy request down one of three paths. A /models request is answered by the
 * models catalog handler. A stored-response path is sent to the endpoint that created the
 * response. Every other request may get an endpoint and model from the model router before the
 * delegate invoker makes the upstream call. The choice travels through context attributes, which
 * the delegate and the endpoint connectors read afterwards. Exceptions raised while routing become
 * internal-error interruptions, while interruption failures pass through unchanged.
 */
package com.mineza.reactor.llm_proxy;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.reactor.llm_proxy.exception.LLMInvokerException;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.reactivex.rxjava3.core.Completable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

@Slf4j
@RequiredArgsConstructor
public class LLMInvoker implements HttpInvoker {

    /**
     * Shared by all calls; used here only to create the JSON nodes of the models list.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Joins an endpoint or group name to a model, as in "name:model"; it is also the split point
     * in extractAndStoreModelAttributes and ends every endpoint override value written in invoke.
     */
    public static final char MODEL_IDENTIFIER_SEPARATOR = ':';
    private static final String PROVIDER_METRIC = "keyword_llm-proxy_provider";
    private static final String ATTR_MODEL_ALIAS = "llmproxy.model";
    /**
     * Compared by exact match with the request's path info, so a trailing slash or an extra
     * segment keeps a path out of model routing.
     */
    private static final Collection<String> FULLY_PROXIFIED_ENDPOINTS = Set.of("/chat/completions", "/responses", "/embeddings");

    /**
     * endpointManager feeds the catalog, stored-response and model listings; delegate performs the
     * upstream call once the attributes are set; router picks endpoint and model on the fully
     * proxied paths.
     */
    private final EndpointManager endpointManager;
    private final HttpInvoker delegate;
    private final ModelRouter router;

    public String getId() {
        return "llm-endpoint-invoker";
    }

    @Override
    public Completable invoke(HttpExecutionContext ctx) {
        // Deferred so the routing work runs on each subscription, and an exception thrown while
        // routing becomes an error signal handled by onErrorResumeNext below.
        return Completable
            .defer(() -> {
                return switch (path(ctx)) {
                    case "/models" -> new ModelsCatalogHandler(endpointManager).handle(ctx);
                    // A null path, returned when there is no request, also lands in this branch.
                    case null, default -> {
                        // A stored response is fetched from the endpoint that minted its id, under
                        // the upstream id.
                        Optional<StoredResponseRouter.Route> stored = new StoredResponseRouter(endpointManager).route(path(ctx));
                        if (stored.isPresent()) {
                            // The override value is the endpoint name followed by the separator,
                            // with nothing after it.
                            ctx.setAttribute("gravitee.attribute.request.endpoint.override", stored.get().endpointName() + MODEL_IDENTIFIER_SEPARATOR);
                            // The path info is rewritten to the route's path before the delegate
                            // reads it.
                            ctx.request().pathInfo(stored.get().pathInfo());
                            yield delegate.invoke(ctx);
                        }
                        // An override already set, for instance by an earlier routing step, takes
                        // precedence over the plain endpoint attribute.
                        String endpoint = ctx.getAttribute("gravitee.attribute.request.endpoint.override");
                        if (endpoint == null) {
                            endpoint = ctx.getAttribute("gravitee.attribute.request.endpoint");
                        }

                        String model = ctx.getAttribute(ATTR_MODEL_ALIAS);
                        // Plain string concatenation with no separator between the parts; an unset
                        // endpoint or model counts as empty, e.g. a null endpoint with model "m" gives "m".
                        String modelKey = Objects.requireNonNullElse(endpoint, "") + Objects.requireNonNullElse(model, "");

                        // Only the fully proxied paths are routed; selection stays null on the others.
                        Optional<ModelRouter.Selection> selection = FULLY_PROXIFIED_ENDPOINTS.contains(ctx.request().pathInfo())
                            ? router.route(
                                Objects.requireNonNullElse(endpoint, ""),
                                Objects.requireNonNullElse(model, ""),
                                Boolean.TRUE.equals(ctx.getInternalAttribute("llmproxy.force.next"))
                            )
                            : null;
                        // The router answers with an empty Optional when nothing matches, unlike
                        // the null left for unrouted paths, and only the empty case is rejected.
                        // The force-next flag counts as false when the attribute is absent or not
                        // a Boolean. The model key is JSON-escaped before formatting, so a quote
                        // or backslash in it keeps the error body valid JSON.
                        if (selection != null && selection.isEmpty()) {
                            // If no endpoint provides the requested model, interrupt with a model_not_found error
                            yield ctx.interruptWith(
                                new ExecutionFailure(400)
                                    .key("MODEL_NOT_FOUND")
                                    .message(
                                        """
                                            {
                                              "error": {
                                                "message": "The requested model '%s' does not exist.",
                                                "type": "invalid_request_error",
                                                "param": "model",
                                                "code": "model_not_found"
                                              }
                                            }
                                            """.formatted(new String(JsonStringEncoder.getInstance().quoteAsString(modelKey)))
                                    )
                                    .contentType("application/json")
                            );
                        }
                        // Extract model provider for keyword metric
                        if (endpoint != null) {
                            // Runs before the selection block, so on routed paths the selection's
                            // provider is put into the same keyword metric after this one.
                            this.extractAndStoreModelAttributes(ctx, endpoint);
                        }
                        // selection is non-empty here because the empty case already yielded, so
                        // get() cannot fail.
                        if (selection != null) {
                            // The endpoint invoker calls the chosen endpoint, and its connector sends
                            // the model name that endpoint serves.
                            ctx.setAttribute("gravitee.attribute.request.endpoint.override", selection.get().endpointName() + MODEL_IDENTIFIER_SEPARATOR);
                            ctx.setAttribute("llmproxy.model.override", selection.get().model());
                            ctx.metrics().putAdditionalKeywordMetric(PROVIDER_METRIC, selection.get().provider());
                        }
                        // Otherwise delegate to the root invoker
                        yield delegate.invoke(ctx);
                    }
                };
            })
            .onErrorResumeNext(throwable ->
                // Manage exception and map it to an interruption failure if needed
                switch (throwable) {
                    // An interruption failure is re-emitted as is, so it is not wrapped a second
                    // time as an internal error.
                    case InterruptionFailureException failure -> Completable.error(failure);
                    // Any other error becomes an INTERNAL_ERROR failure carrying its message, or
                    // "No message provided" when the throwable has none, with the throwable kept
                    // as the cause.
                    default ->
                        ctx.interruptWith(
                            LLMInvokerException.Error
                                .INTERNAL_ERROR.toExecutionFailure(
                                    Map.of("error", Objects.requireNonNullElse(throwable.getMessage(), "No message provided"))
                                )
                                .cause(throwable)
                        );
                }
            );
    }

    /**
     * Builds {"object":"list","data":[...]} with one entry per model, e.g.
     * {"id":"group:gpt-4o","object":"model","owned_by":"group"}. The prefix is the endpoint
     * group's definition name, so all endpoints of a group share it. Endpoints whose connector is
     * not an LLM proxy sync connector add no entries.
     */
    private ObjectNode buildModels() {
        List<ObjectNode> models = endpointManager
            .all()
            .stream()
            .flatMap(ep -> {
                BaseEndpointConnector connector = ep.getConnector();
                return connector instanceof LLMProxyEndpointSyncConnector llm
                    ? llm
                        .models()
                        .stream()
                        .map(model -> OBJECT_MAPPER
                            .createObjectNode()
                            .put("id", ep.getGroup().getDefinition().getName() + MODEL_IDENTIFIER_SEPARATOR + model)
                            .put("object", "model")
                            .put("owned_by", ep.getGroup().getDefinition().getName()))
                    : Stream.empty();
            })
            .toList();

        var objectNode = OBJECT_MAPPER.createObjectNode().put("object", "list");
        objectNode.putArray("data").addAll(models);

        return objectNode;
    }

    /**
     * Same ids as buildModels, as plain strings in endpoint order; a model served by two endpoints
     * of one group appears twice.
     */
    private Collection<String> modelsList() {
        return endpointManager
            .all()
            .stream()
            .flatMap(ep -> {
                BaseEndpointConnector connector = ep.getConnector();
                return connector instanceof LLMProxyEndpointSyncConnector llm
                    ? llm.models().stream().map(model -> ep.getGroup().getDefinition().getName() + MODEL_IDENTIFIER_SEPARATOR + model)
                    : Stream.empty();
            })
            .toList();
    }

    /**
     * Returns null only when there is no request; the switch in invoke sends null to its default
     * branch.
     */
    private @Nullable String path(HttpExecutionContext ctx) {
        if (ctx.request() == null) {
            return null;
        }
        // Prefer the path info, fall back to the full path
        return (ctx.request().pathInfo() != null) ? ctx.request().pathInfo() : ctx.request().path();
    }

    /**
     * Extract model provider and model from "provider:model" format and store the provider
     * as a keyword metric.
     *
     * @param ctx The execution context
     * @param modelName The model name in format "provider:model" or just "model"
     */
    private void extractAndStoreModelAttributes(HttpExecutionContext ctx, String modelName) {
        // indexOf gives -1 with no separator and 0 when it leads; both skip the metric. E.g.
        // "openai:gpt-4o" gives provider "openai" and model "gpt-4o", "openai:" gives an empty
        // model, and ":gpt-4o" or "gpt-4o" set nothing. Only the first separator splits, so
        // "a:b:c" gives provider "a" and model "b:c".
        int separatorIndex = modelName.indexOf(MODEL_IDENTIFIER_SEPARATOR);
        if (separatorIndex > 0) {
            // Extract provider from "provider:model" format
            String provider = modelName.substring(0, separatorIndex);
            String model = modelName.substring(separatorIndex + 1);

            ctx.metrics().putAdditionalKeywordMetric(PROVIDER_METRIC, provider);

            // The model part is only logged; no attribute is set from it.
            log.debug(
                "API [{}] Extracted provider: {} and model: {} from {}",
                ctx.getAttribute("gravitee.attribute.api"),
                provider,
                model,
                modelName
            );
        }
    }
}
