/*
 * Builds HTTP policies from policy plugins whose policy class implements LlmPolicy. The factory
 * manager calls accept first to pick this factory for a manifest. Then create instantiates the
 * plugin through the shared plugin factory and wraps it in the LLM adapter. If the policy metadata
 * carries a non-blank condition, create adds a conditional wrapper as well. cleanup is handed
 * straight back to the plugin factory.
 */
package com.mineza.reactor.llm_proxy.llmpolicy;

import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.api.policy.llm.LlmPolicy;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.gravitee.gateway.reactive.policy.HttpConditionalPolicy;
import io.gravitee.gateway.reactive.policy.PolicyFactory;
import io.gravitee.policy.api.PolicyConfiguration;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class LlmPolicyFactory implements PolicyFactory {

    private final PolicyPluginFactory policyPluginFactory;
    private final ExpressionLanguageConditionFilter<HttpConditionalPolicy> filter;

    public LlmPolicyFactory(
            final PolicyPluginFactory policyPluginFactory,
            final ExpressionLanguageConditionFilter<HttpConditionalPolicy> filter
    ) {
        this.policyPluginFactory = policyPluginFactory;
        this.filter = filter;
    }

    @Override
    public boolean accept(final PolicyManifest policyManifest) {
        // True for LlmPolicy itself and for any class implementing or extending it.
        return LlmPolicy.class.isAssignableFrom(policyManifest.policy());
    }

    @Override
    public HttpPolicy create(
            final ExecutionPhase phase,
            final PolicyManifest policyManifest,
            final @Nullable PolicyConfiguration policyConfiguration,
            final PolicyMetadata policyMetadata
    ) {
        // The cast holds only if accept returned true for this manifest; any other manifest fails
        // here with a ClassCastException.
        final LlmPolicy policy = (LlmPolicy) policyPluginFactory.create(policyManifest.policy(), policyConfiguration);
        return decoratePolicy(policyMetadata, new LlmPolicyAdapter(policy));
    }

    @Override
    public void cleanup(PolicyManifest policyManifest) {
        policyPluginFactory.cleanup(policyManifest);
    }

    private HttpPolicy decoratePolicy(final PolicyMetadata policyMetadata, final HttpPolicy policy) {
        String condition = policyMetadata.getCondition();
        // A null, empty or whitespace-only condition such as "  " returns the bare adapter, so no
        // condition evaluation is added.
        if (condition != null && !condition.isBlank()) {
            // The conditional wrapper sits outside the adapter and uses the filter that every
            // policy built by this factory shares.
            return new HttpConditionalPolicy(policy, condition, filter);
        }
        return policy;
    }
}
