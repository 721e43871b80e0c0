/*
 * Static factory that turns a native plan into a KafkaSecurityPlan by resolving the plan's
 * security policy for the request phase. The private constructor prevents instantiation.
 */
package com.mineza.reactor.nativekafka.server.security;

import com.mineza.reactor.nativekafka.KafkaPolicyManager;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaSecurityPolicy;
import io.gravitee.gateway.reactive.handlers.api.v4.security.policy.SecurityPolicyFactory;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaSecurityPlanFactory {
    private KafkaSecurityPlanFactory() {}

    @Nullable
    public static KafkaSecurityPlan forPlan(@Nonnull String apiId, @Nonnull NativePlan plan, @Nonnull final KafkaPolicyManager policyManager) {
        // The resolved policy is cast to KafkaSecurityPolicy, so for a Kafka plan the policy
        // factory must return that type.
        KafkaSecurityPolicy policy = (KafkaSecurityPolicy) SecurityPolicyFactory.forPlan(apiId, plan, policyManager, ExecutionPhase.REQUEST);

        if(policy != null)
            return new KafkaSecurityPlan(plan.getId(), policy, plan.getSelectionRule());
        else {
            // A plan without a policy is logged and yields null. KafkaSecurityChain filters that
            // null out, so the plan is never tried.
            ApiLog.warn(apiId, log, "No policy has been found for the plan [{}] (api [{}]) with security [{}]. This plan will remain unreachable", plan.getName(), apiId, plan.getSecurity());
        }

        return null;
    }
}
