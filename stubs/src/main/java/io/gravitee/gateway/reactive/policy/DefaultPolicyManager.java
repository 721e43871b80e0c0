// Stand-in for the gateway host's policy manager of an HTTP API: creates the policy of a flow step through the factory that accepts its plug-in.
package io.gravitee.gateway.reactive.policy;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.gravitee.policy.api.PolicyConfiguration;

public class DefaultPolicyManager implements PolicyManager {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PolicyFactoryManager policyFactoryManager;
    private final PolicyPluginManager policyPluginManager;

    public DefaultPolicyManager(PolicyFactoryManager policyFactoryManager, PolicyPluginManager policyPluginManager) {
        this.policyFactoryManager = policyFactoryManager;
        this.policyPluginManager = policyPluginManager;
    }

    @Override
    public BasePolicy create(ExecutionPhase phase, Step step) {
        PolicyManifest manifest = policyPluginManager.get(step.getPolicy());
        if (manifest == null) {
            throw new IllegalStateException("No policy plug-in " + step.getPolicy());
        }
        try {
            PolicyConfiguration configuration = manifest.configuration() == null || step.getConfiguration() == null
                ? null
                : MAPPER.readValue(step.getConfiguration(), manifest.configuration());
            var metadata = new PolicyMetadata(step.getName(), step.getConfiguration(), step.getCondition());
            return policyFactoryManager.get(manifest).create(phase, manifest, configuration, metadata);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException("Invalid configuration of policy " + step.getPolicy(), e);
        }
    }
}
