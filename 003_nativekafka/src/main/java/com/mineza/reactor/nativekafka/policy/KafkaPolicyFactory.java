/*
 * Creates the Kafka policy for a step from a plug-in manifest and its configuration, and accepts
 * only manifests whose policy class implements NativePolicy. A plug-in that already implements
 * KafkaPolicy is used as it is, and any other is wrapped in NativePolicyKafkaAdapter. When the
 * step has a non-blank condition or message condition, the policy is wrapped in a
 * KafkaConditionalPolicy, which is given both expression-language filters. cleanup passes plug-in
 * teardown to the plug-in factory.
 */
package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.core.condition.KafkaExpressionLanguageMessageConditionFilter;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.definition.model.MessageConditionSupplier;
import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.NativePolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.gravitee.gateway.reactive.policy.PolicyFactory;
import io.gravitee.policy.api.PolicyConfiguration;

/**
 * Creates the Kafka policies of native APIs: Kafka policy plug-ins as they are, native ones through an adapter, and
 * both behind their step's condition and message condition when the step has any.
 */
public class KafkaPolicyFactory implements PolicyFactory {

    private final PolicyPluginFactory policyPluginFactory;
    private final ExpressionLanguageConditionFilter<ConditionSupplier> conditionFilter;
    private final KafkaExpressionLanguageMessageConditionFilter<MessageConditionSupplier> messageConditionFilter;

    public KafkaPolicyFactory(
        PolicyPluginFactory policyPluginFactory,
        ExpressionLanguageConditionFilter<ConditionSupplier> conditionFilter,
        KafkaExpressionLanguageMessageConditionFilter<MessageConditionSupplier> messageConditionFilter
    ) {
        this.policyPluginFactory = policyPluginFactory;
        this.conditionFilter = conditionFilter;
        this.messageConditionFilter = messageConditionFilter;
    }

    @Override
    public boolean accept(PolicyManifest policyManifest) {
        return NativePolicy.class.isAssignableFrom(policyManifest.policy());
    }

    @Override
    public KafkaPolicy create(
        ExecutionPhase phase,
        PolicyManifest policyManifest,
        PolicyConfiguration policyConfiguration,
        PolicyMetadata policyMetadata
    ) {
        // The plug-in factory builds the instance from the manifest's policy class and the step
        // configuration.
        Object plugin = policyPluginFactory.create(policyManifest.policy(), policyConfiguration);
        // The cast depends on accept having admitted only NativePolicy classes: it covers a native
        // policy that does not implement KafkaPolicy.
        KafkaPolicy policy = plugin instanceof KafkaPolicy kafkaPolicy ? kafkaPolicy : new NativePolicyKafkaAdapter((NativePolicy) plugin);
        // Example: a condition of null and a message condition of "  " are both blank, so the
        // plain policy is returned without a condition wrapper.
        if (isBlank(policyMetadata.getCondition()) && isBlank(policyMetadata.getMessageCondition())) {
            return policy;
        }
        // Both conditions are passed as they are, even when only one is set, so the wrapper
        // receives the blank one too.
        return new KafkaConditionalPolicy(
            policy,
            policyMetadata.getCondition(),
            policyMetadata.getMessageCondition(),
            conditionFilter,
            messageConditionFilter
        );
    }

    @Override
    public void cleanup(PolicyManifest policyManifest) {
        policyPluginFactory.cleanup(policyManifest);
    }

    /**
     * Null, empty and whitespace-only strings all count as no condition.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
