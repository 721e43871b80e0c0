package com.mineza.reactor.llm_proxy;

import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointCriteria;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Routes a requested model identifier to the endpoint that will serve it. */
class ModelRouter {

    private final EndpointManager endpointManager;
    private final Comparator<Selection> selectionOrder;
    /**
     * One counter per group and per set of rotated endpoints. When reachability changes the key, a
     * fresh counter starts at zero.
     */
    private final Map<String, AtomicInteger> rotations = new ConcurrentHashMap<>();

    /**
     * Endpoints missing from the positions map sort after all declared ones.
     */
    ModelRouter(EndpointManager endpointManager, Map<String, Integer> declaredEndpointPositions) {
        this.endpointManager = endpointManager;
        this.selectionOrder = selectionOrder(declaredEndpointPositions);
    }

    /** The result of routing: the endpoint to call, the model name it serves, and metadata for metrics/logging. */
    record Selection(String provider, String endpointName, String model, int priority, boolean repeatable) {

        /**
         * A selection built directly is repeatable.
         */
        private Selection(String provider, String endpointName, LLMProxyEndpointSyncConnector.SupportedModel supportedModel) {
            this(provider, endpointName, supportedModel.modelName(), supportedModel.priority(), true);
        }

        /**
         * Marks a selection drawn by rotation among several endpoints as not repeatable.
         */
        private Selection drawnAmongSeveral() {
            return new Selection(provider, endpointName, model, priority, false);
        }

        @Override
        public String toString() {
            // For example "ep1:gpt-4 (via grp, priority: 1)".
            return endpointName + ":" + model + " (via " + provider + ", priority: " + priority + ")";
        }
    }

    /**
     * Resolves a requested {@code endpoint} and {@code model} to the endpoint that can serve them.
     * Empty if no connected endpoint can serve the requested model identifier.
     *
     * @param endpoint the requested model prefix (i.e. an endpoint/model group name)
     * @param model the requested model (i.e. the model name)
     * @param forceNextEndpoint whether to skip rotation within a group and pick the best-ordered candidate
     */
    Optional<Selection> route(String endpoint, String model, boolean forceNextEndpoint) {
        // The prefix loses its trailing separator for name matching, but the identifier keeps the
        // raw endpoint. For example "grp:" plus "gpt-4" gives "grp:gpt-4".
        String prefix = AttributesUtils.chompEndpoint(endpoint);
        List<ModelsCatalogHandler.LlmEndpoint> llmEndpoints = ModelsCatalogHandler.llmEndpoints(endpointManager).toList();
        List<Selection> candidates = candidates(llmEndpoints, prefix, endpoint + model);
        // Rotation happens only when the prefix names a group and no endpoint. Otherwise the
        // best-ordered candidate is used, and the result is empty when there are no candidates.
        if (forceNextEndpoint || !namesAGroup(llmEndpoints, prefix)) {
            return candidates.stream().min(selectionOrder);
        }
        return rotateWithinGroup(prefix, candidates);
    }

    /**
     * Resolves what each connected endpoint could serve, looking at models by name and by alias.
     */
    private static List<Selection> candidates(List<ModelsCatalogHandler.LlmEndpoint> llmEndpoints, String prefix, String identifier) {
        // When the prefix names neither the endpoint nor its group, the lookup is tried under both
        // names, with the endpoint name recorded as provider.
        return llmEndpoints.stream()
                .flatMap(ep -> {
                    String endpointName = ep.endpoint().getDefinition().getName();
                    String groupName = ep.endpoint().getGroup().getDefinition().getName();
                    // the requested prefix names the endpoint itself
                    if (prefix.equals(endpointName)) {
                        return lookup(ep, identifier, endpointName, endpointName);
                    }
                    // the requested prefix names the group that endpoint belongs to
                    if (prefix.equals(groupName)) {
                        return lookup(ep, identifier, groupName, groupName);
                    }
                    // an alias or model id whose owning endpoint is matched by either name
                    return Stream.of(endpointName, groupName)
                            .filter(Objects::nonNull)
                            .flatMap(name -> lookup(ep, identifier, name, endpointName));
                })
                .toList();
    }

    /**
     * Chooses an endpoint among the candidates that belong to the group, keeping the best-ordered selection
     * per endpoint, and spreads consecutive calls over the reachable ones.
     * Empty if no candidate belongs to the group.
     */
    private Optional<Selection> rotateWithinGroup(String groupName, List<Selection> candidates) {
        // Sorting first lets the merge keep each endpoint's best selection. The LinkedHashMap
        // preserves that order, so rotation indices stay stable between calls.
        List<Selection> eligible = candidates.stream()
                .filter(candidate -> groupName.equals(candidate.provider()))
                .sorted(selectionOrder)
                .collect(Collectors.toMap(
                        Selection::endpointName,
                        Function.identity(),
                        (best, ignored) -> best,
                        LinkedHashMap::new))
                .values()
                .stream()
                .toList();

        if (eligible.isEmpty()) {
            return Optional.empty();
        }

        List<Selection> reachable = eligible.stream()
                .filter(selection -> isReachable(selection.endpointName()))
                .toList();
        // if none is reachable, rotate over all eligible ones
        List<Selection> rotating = reachable.isEmpty() ? eligible : reachable;
        // floorMod keeps the index non-negative after the counter wraps past Integer.MAX_VALUE.
        AtomicInteger rotation = rotations.computeIfAbsent(rotationKey(groupName, rotating), k -> new AtomicInteger());
        Selection drawn = rotating.get(Math.floorMod(rotation.getAndIncrement(), rotating.size()));
        // Counts eligible endpoints, not reachable ones, so a group with one reachable member out
        // of several still yields a non-repeatable selection.
        return Optional.of(eligible.size() > 1 ? drawn.drawnAmongSeveral() : drawn);
    }

    private boolean isReachable(String endpointName) {
        // An endpoint counts as reachable when the manager returns an endpoint for its name.
        return endpointManager.next(new EndpointCriteria(endpointName, null, null)) != null;
    }

    /**
     * Names are sorted so the key does not depend on candidate order, e.g. "grp:a,b".
     */
    private static String rotationKey(String groupName, List<Selection> rotating) {
        return rotating.stream()
                .map(Selection::endpointName)
                .sorted()
                .collect(Collectors.joining(",", groupName + ":", ""));
    }

    /**
     * the requested name is a group, not an endpoint
     */
    private static boolean namesAGroup(List<ModelsCatalogHandler.LlmEndpoint> llmEndpoints, String prefix) {
        // True only if no endpoint bears the name and at least one endpoint's group does.
        return llmEndpoints.stream()
                        .noneMatch(ep -> prefix.equals(ep.endpoint().getDefinition().getName()))
                && llmEndpoints.stream().anyMatch(ep -> prefix.equals(ep.endpoint().getGroup().getDefinition().getName()));
    }

    /**
     * Orders selections by declared priority, then declaration order, breaking ties by endpoint name, then model
     * name.
     */
    private static Comparator<Selection> selectionOrder(Map<String, Integer> declaredEndpointPositions) {
        // Lower priority values come first, and undeclared endpoints go last via MAX_VALUE.
        return Comparator.comparingInt(Selection::priority)
                .thenComparingInt(selection -> declaredEndpointPositions.getOrDefault(selection.endpointName(), Integer.MAX_VALUE))
                .thenComparing(Selection::endpointName)
                .thenComparing(Selection::model);
    }

    /**
     * The provider is recorded as given, while endpointName is always the endpoint's own name.
     */
    private static Stream<Selection> lookup(ModelsCatalogHandler.LlmEndpoint ep, String identifier, String lookupPrefix, String provider) {
        return ep.connector()
                .supportedModelsLookupFunction(lookupPrefix, Character.toString(AttributesUtils.MODEL_IDENTIFIER_SEPARATOR))
                .apply(identifier)
                .stream()
                .map(supportedModel -> new Selection(provider, ep.endpoint().getDefinition().getName(), supportedModel));
    }
}
