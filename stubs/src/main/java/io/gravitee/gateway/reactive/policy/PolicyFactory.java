// Stand-in for the gateway host's policy factory contract.
package io.gravitee.gateway.reactive.policy;

import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.gravitee.policy.api.PolicyConfiguration;

public interface PolicyFactory {
    boolean accept(PolicyManifest policyManifest);

    BasePolicy create(ExecutionPhase phase, PolicyManifest policyManifest, PolicyConfiguration policyConfiguration, PolicyMetadata policyMetadata);

    void cleanup(PolicyManifest policyManifest);
}
