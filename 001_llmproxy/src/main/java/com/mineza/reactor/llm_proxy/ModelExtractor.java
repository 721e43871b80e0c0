/*
 * Reads model declarations out of each endpoint's JSON configuration and turns them into
 * EndpointModelDefinition records, which LlmProxyEntityResolver indexes. Endpoints are visited
 * group by group in declaration order. Endpoints with no usable model list are skipped instead of
 * failing the whole extraction.
 */
package com.mineza.reactor.llm_proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.commons.llm_proxy.model.EndpointModels;
import com.mineza.commons.llm_proxy.model.ModelGovernance;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/** Extracts {@link EndpointModelDefinition} instances from an {@link Api} definition. */
final class ModelExtractor {

    private static final Logger log = NodeLoggerFactory.getLogger(ModelExtractor.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ModelExtractor() {}

    /**
     * Returns a list in declaration order; it is empty when the definition or its endpoint groups
     * are null.
     */
    static List<EndpointModelDefinition> extractModels(Api definition) {
        List<EndpointModelDefinition> definitions = new ArrayList<>();
        if (definition == null || definition.getEndpointGroups() == null) {
            return definitions;
        }
        for (EndpointGroup group : definition.getEndpointGroups()) {
            if (group.getEndpoints() == null) {
                continue;
            }
            for (Endpoint endpoint : group.getEndpoints()) {
                parse(group, endpoint).ifPresent(definitions::add);
            }
        }
        return definitions;
    }

    private static Optional<EndpointModelDefinition> parse(EndpointGroup group, Endpoint endpoint) {
        String configuration = endpoint.getConfiguration();
        if (configuration == null || configuration.isBlank()) {
            return Optional.empty();
        }
        try {
            EndpointModels endpointModels = MAPPER.readValue(configuration, EndpointModels.class);
            // A configuration without models adds nothing, not even its governance.
            if (endpointModels.models() == null || endpointModels.models().isEmpty()) {
                return Optional.empty();
            }
            // A missing governance block defaults to ModelGovernance.EMPTY, so the resolver never
            // receives a null governance.
            ModelGovernance governance =
                    endpointModels.modelGovernance() == null ? ModelGovernance.EMPTY : endpointModels.modelGovernance();
            return Optional.of(new EndpointModelDefinition(prefixes(group, endpoint), governance, endpointModels.models()));
        } catch (Exception e) {
            log.warn("Unable to read models from endpoint '{}' configuration, skipping it", endpoint.getName(), e);
            return Optional.empty();
        }
    }

    /**
     * Endpoint name first, then group name; the set collapses them when both are equal, e.g.
     * endpoint "x" in group "x" yields only {"x"}.
     */
    private static Set<String> prefixes(EndpointGroup group, Endpoint endpoint) {
        Set<String> prefixes = new LinkedHashSet<>();
        if (endpoint.getName() != null) {
            prefixes.add(endpoint.getName());
        }
        if (group.getName() != null) {
            prefixes.add(group.getName());
        }
        return prefixes;
    }
}
