/*
 * Routes policy-factory lookups: any manifest the LLM factory accepts goes to that factory, and
 * every other manifest goes to the wrapped manager. Cleanup follows the same routing.
 */
package com.mineza.reactor.llm_proxy.llmpolicy;

import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.reactive.policy.PolicyFactory;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;

import java.util.HashSet;
import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class LlmPolicyFactoryManager extends PolicyFactoryManager {
    private final PolicyFactoryManager delegate;
    private final PolicyFactory llmPolicyFactory;

    public LlmPolicyFactoryManager(PolicyFactoryManager delegate, PolicyFactory llmPolicyFactory) {
        // The superclass only knows the LLM factory, so lookups for other manifests depend on the
        // get override.
        super(llmPolicyFactory.getClass(), new HashSet<>(List.of(llmPolicyFactory)));
        this.delegate = delegate;
        this.llmPolicyFactory = llmPolicyFactory;
    }

    @Override
    public PolicyFactory get(PolicyManifest manifest) {
        return llmPolicyFactory.accept(manifest) ? llmPolicyFactory : delegate.get(manifest);
    }

    /**
     * Because cleanup goes through get, each manifest is cleaned up by the same factory that
     * created its policy.
     */
    public void cleanup(PolicyManifest manifest) {
        get(manifest).cleanup(manifest);
    }
}
