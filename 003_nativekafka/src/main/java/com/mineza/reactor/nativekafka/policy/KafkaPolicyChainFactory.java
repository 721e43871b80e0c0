package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.KafkaPolicyManager;
import com.mineza.reactor.nativekafka.tracing.KafkaTracing;

import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.nativeapi.NativeFlow;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;

import java.util.List;
import java.util.Objects;

/**
 * Builds the policy chain of a flow for a phase from the steps of that phase: entrypoint connect, interact (request
 * and response), publish and subscribe. Disabled steps are left out.
 */
public class KafkaPolicyChainFactory {

    private final KafkaPolicyManager policyManager;
    private KafkaTracing tracing;

    public KafkaPolicyChainFactory(KafkaPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    /** The chains built from now on trace their policies with it. */
    public void setTracing(KafkaTracing tracing) {
        this.tracing = tracing;
    }

    public KafkaPolicyChain create(String apiId, NativeFlow flow, ExecutionPhase phase) {
        List<Step> steps = switch (phase) {
            case ENTRYPOINT_CONNECT -> flow.getEntrypointConnect();
            case REQUEST, RESPONSE -> flow.getInteract();
            case MESSAGE_REQUEST -> flow.getPublish();
            case MESSAGE_RESPONSE -> flow.getSubscribe();
        };
        List<KafkaPolicy> policies = (steps == null ? List.<Step>of() : steps)
            .stream()
            .filter(Step::isEnabled)
            .map(step -> policyManager.create(phase, step))
            .filter(Objects::nonNull)
            .toList();
        return new KafkaPolicyChain(apiId + "-" + flow.getName() + "-" + phase.name().toLowerCase(), policies, phase, tracing);
    }
}
