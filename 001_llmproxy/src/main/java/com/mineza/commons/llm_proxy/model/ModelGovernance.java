package com.mineza.commons.llm_proxy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How an endpoint's model ids are exposed. Alias-only hides model names: only aliases are
 * addressable. The policy says which ids may also be used without the endpoint or group prefix.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ModelGovernance(Policy policy, boolean aliasOnly) {

    public static final ModelGovernance EMPTY = new ModelGovernance(Policy.PREFIXED, false);

    public ModelGovernance {
        policy = policy == null ? Policy.PREFIXED : policy;
    }

    public boolean isAliasOnly() {
        return aliasOnly;
    }

    @Getter
    @AllArgsConstructor
    public enum Policy {
        PREFIXED(false, false),
        BARE_MODEL(true, false),
        BARE_ALIAS(false, true),
        BARE(true, true);

        private final boolean bareModel;
        private final boolean bareAlias;
    }
}
