// Stand-in for the gateway host's factory of HTTP policies: creates an HttpPolicy plug-in, under its step's condition when it has one.
package io.gravitee.gateway.reactive.policy;

import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.gravitee.policy.api.PolicyConfiguration;

public class HttpPolicyFactory implements PolicyFactory {

    private final PolicyPluginFactory policyPluginFactory;
    private final ExpressionLanguageConditionFilter<HttpConditionalPolicy> filter = new ExpressionLanguageConditionFilter<>();

    public HttpPolicyFactory(PolicyPluginFactory policyPluginFactory) {
        this.policyPluginFactory = policyPluginFactory;
    }

    @Override
    public boolean accept(PolicyManifest policyManifest) {
        return HttpPolicy.class.isAssignableFrom(policyManifest.policy());
    }

    @Override
    public HttpPolicy create(ExecutionPhase phase, PolicyManifest manifest, PolicyConfiguration configuration, PolicyMetadata metadata) {
        HttpPolicy policy = (HttpPolicy) policyPluginFactory.create(manifest.policy(), configuration);
        String condition = metadata.getCondition();
        return condition == null || condition.isBlank() ? policy : new HttpConditionalPolicy(policy, condition, filter);
    }

    @Override
    public void cleanup(PolicyManifest policyManifest) {
        policyPluginFactory.cleanup(policyManifest);
    }
}
