package com.mineza.reactor.llm_proxy;

import com.mineza.commons.llm_proxy.EndpointKey;
import com.mineza.commons.llm_proxy.ResponseId;

import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

final class StoredResponseRouter {

    /**
     * The whole path must match. The id cannot contain "/", and anything after it is captured as
     * the rest.
     */
    private static final Pattern STORED_RESPONSE_PATH = Pattern.compile("/responses/(?<id>[^/]+)(?<rest>/.*)?");

    private final EndpointManager endpointManager;

    StoredResponseRouter(EndpointManager endpointManager) {
        this.endpointManager = endpointManager;
    }

    /**
     * Locates the endpoint that minted a stored response, the path rewritten to the upstream id.
     */
    record Route(String endpointName, String pathInfo) {}

    /**
     * Empty when the path is not a stored-response id or it names no connected endpoint.
     */
    Optional<Route> route(@Nullable String path) {
        if (path == null) {
            return Optional.empty();
        }
        Matcher matcher = STORED_RESPONSE_PATH.matcher(path);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        // path under the id (e.g. /input_items), empty for the bare /responses/{id} path
        String rest = Objects.requireNonNullElse(matcher.group("rest"), "");
        // Empty when the id does not parse or no endpoint's key matches. The rest is kept, so
        // /responses/{id}/input_items becomes /responses/{upstreamId}/input_items.
        return ResponseId.parse(matcher.group("id")).flatMap(responseId -> mintingEndpoint(responseId.endpointKey())
                .map(endpointName -> new Route(endpointName, "/responses/" + responseId.upstreamId() + rest)));
    }

    private Optional<String> mintingEndpoint(EndpointKey key) {
        // Only LLM proxy endpoints are compared, and the first whose name key equals the
        // response's key wins.
        return ModelsCatalogHandler.llmEndpoints(endpointManager)
                .map(llmEndpoint -> llmEndpoint.endpoint().getDefinition().getName())
                .filter(name -> EndpointKey.of(name).equals(key))
                .findFirst();
    }
}
