/*
 * Builds an index from model names and aliases to entity ids once, at construction, from the
 * endpoint model definitions, then answers lookups from it. Each name is indexed as prefix:name
 * for every endpoint or group prefix, and also bare when the endpoint's governance policy allows
 * it. A lookup returns the name unchanged when it is unknown, and the earliest-indexed id when
 * several match.
 */
package com.mineza.reactor.llm_proxy;

import com.mineza.commons.llm_proxy.model.Model;
import com.mineza.commons.llm_proxy.model.ModelGovernance;

import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Resolves model identifiers and aliases to their entity id.
 */
public class LlmProxyEntityResolver implements EntityResolver {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyEntityResolver.class);

    public static final String MODEL_KIND = "model";

    private record EntityKey(String kind, String name) {}

    /**
     * Keyed by kind and identifier; each LinkedHashSet keeps distinct ids in indexing order, and
     * resolve relies on that order to pick the first.
     */
    private final Map<EntityKey, Set<String>> entityIds;

    /**
     * All entity id mappings are built from these definitions.
     */
    public LlmProxyEntityResolver(List<EndpointModelDefinition> endpointModels) {
        Map<EntityKey, Set<String>> entityIds = new HashMap<>();
        for (EndpointModelDefinition definition : endpointModels) {
            for (Model model : definition.models()) {
                index(entityIds, definition, model);
            }
        }
        this.entityIds = entityIds;
    }

    private static void index(Map<EntityKey, Set<String>> entityIds, EndpointModelDefinition definition, Model model) {
        String entityId = model.getEntityId();
        // Models without an entity id cannot be resolved and are left out of the index.
        if (entityId == null || entityId.isBlank()) {
            return;
        }

        ModelGovernance governance = definition.governance();
        ModelGovernance.Policy policy = governance.policy();

        // Alias-only governance hides the model's own name, so only its aliases below become
        // resolvable.
        if (!governance.isAliasOnly()) {
            indexPrefixed(entityIds, definition.prefixes(), model.getName(), entityId);
            if (policy.isBareModel()) {
                indexBare(entityIds, model.getName(), entityId);
            }
        }

        // Aliases are indexed under the prefixes even with alias-only governance, and bare only if
        // the policy allows it.
        for (String alias : model.getAliases()) {
            indexPrefixed(entityIds, definition.prefixes(), alias, entityId);
            if (policy.isBareAlias()) {
                indexBare(entityIds, alias, entityId);
            }
        }
    }

    private static void indexPrefixed(Map<EntityKey, Set<String>> entityIds, Set<String> prefixes, String name, String entityId) {
        if (name == null) {
            return;
        }
        for (String prefix : prefixes) {
            // E.g. prefixes {"ep1", "grp"} and name "gpt-4" index "ep1:gpt-4" and "grp:gpt-4".
            indexBare(entityIds, prefix + AttributesUtils.MODEL_IDENTIFIER_SEPARATOR + name, entityId);
        }
    }

    private static void indexBare(Map<EntityKey, Set<String>> entityIds, String name, String entityId) {
        if (name == null) {
            return;
        }
        // The same entity id reached through two definitions is stored once.
        entityIds.computeIfAbsent(new EntityKey(MODEL_KIND, name), k -> new LinkedHashSet<>())
                .add(entityId);
    }

    @Override
    public void register(String entityKind, String name, String entityId) {
        // The index is fixed after construction, so runtime registration is refused.
        throw new UnsupportedOperationException("LlmProxyEntityResolver is populated at construction time");
    }

    @Override
    public String resolve(String entityKind, String name) {
        // Only MODEL_KIND keys are ever indexed, so any other kind falls through to returning the
        // name.
        Set<String> candidates = entityIds.get(new EntityKey(entityKind, name));
        if (candidates == null || candidates.isEmpty()) {
            // identifier unchanged
            return name;
        }

        // multiple matches? first match is kept
        // The id indexed first wins, which is the earliest definition in the constructor's list.
        String resolved = candidates.iterator().next();
        if (candidates.size() > 1) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "Ambiguous entity id for {} '{}': resolved to '{}', ignoring {}",
                        entityKind,
                        name,
                        resolved,
                        candidates.stream().skip(1).toList());
            }
        }
        return resolved;
    }
}
