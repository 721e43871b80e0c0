/*
 * Maps each endpoint name and group name to the position of the first endpoint that carries it,
 * counting endpoints across all groups in declaration order; ModelRouter uses these positions to
 * break ties after priority.
 */
package com.mineza.reactor.llm_proxy;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Ordering of api's endpoints
 */
final class DeclaredEndpointOrder {

    private DeclaredEndpointOrder() {}

    static Map<String, Integer> of(Api definition) {
        Map<String, Integer> positions = new HashMap<>();

        if (definition == null || definition.getEndpointGroups() == null) {
            return positions;
        }

        int position = 0;
        for (EndpointGroup group : definition.getEndpointGroups()) {
            if (group.getEndpoints() == null) {
                continue;
            }
            for (Endpoint endpoint : group.getEndpoints()) {
                if (endpoint.getName() != null) {
                    // putIfAbsent keeps the earliest position, so with group g holding a then b, g
                    // maps to 0.
                    positions.putIfAbsent(endpoint.getName(), position);
                }
                if (group.getName() != null) {
                    positions.putIfAbsent(group.getName(), position);
                }
                // Counts every endpoint, named or not.
                position++;
            }
        }

        return Map.copyOf(positions);
    }
}
