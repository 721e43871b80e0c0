/*
 * Security plan that binds one plan ID and selection rule to a Kafka security policy. Token
 * extraction and authentication are both delegated to that policy, and execute gives the chain a
 * single-argument entry point.
 */
package com.mineza.reactor.nativekafka.server.security;

import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaSecurityPolicy;
import io.gravitee.gateway.reactive.handlers.api.security.plan.AbstractSecurityPlan;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import jakarta.annotation.Nonnull;

public class KafkaSecurityPlan extends AbstractSecurityPlan<KafkaSecurityPolicy, KafkaConnectionContext>
{
    public KafkaSecurityPlan(@Nonnull String planId, @Nonnull KafkaSecurityPolicy policy, String selectionRule) {
        super(planId, policy, selectionRule);
    }

    @Override
    protected Maybe<SecurityToken> extractSecurityToken(KafkaConnectionContext executionContext) {
        return policy.extractSecurityToken(executionContext);
    }

    @Override
    protected Completable executeSecurityPolicy(KafkaConnectionContext ctx, ExecutionPhase executionPhase) {
        return policy.authenticate(ctx);
    }

    /**
     * Returns the rule exactly as given, with no transformation.
     */
    protected String getSelectionRule(String selectionRule) {
        return selectionRule;
    }

    /**
     * Entry point used by KafkaSecurityChain. It passes a null execution phase, which
     * executeSecurityPolicy in this class never reads.
     */
    public Completable execute(KafkaConnectionContext ctx) {
        return execute(ctx, null);
    }
}
