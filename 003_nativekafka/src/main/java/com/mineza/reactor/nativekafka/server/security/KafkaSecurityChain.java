/*
 * Security chain for a native Kafka API. It turns the API's plans into KafkaSecurityPlan instances
 * and runs them through the inherited chain logic. A failure is reported as an error signal rather
 * than written anywhere. The KafkaSecurityException it raises carries the ExecutionFailure that
 * the callback handler inspects.
 */
package com.mineza.reactor.nativekafka.server.security;

import com.mineza.reactor.nativekafka.KafkaPolicyManager;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.handlers.api.security.AbstractSecurityChain;
import io.gravitee.gateway.reactive.handlers.api.security.plan.AbstractSecurityPlan;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import jakarta.annotation.Nonnull;

import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

public class KafkaSecurityChain extends AbstractSecurityChain<KafkaSecurityPlan, KafkaConnectionContext>
{

    public KafkaSecurityChain(@Nonnull NativeApi api, @Nonnull KafkaPolicyManager policyManager) {
        // The factory returns null for plans without a matching security policy, and those are
        // dropped here. The rest are sorted by ascending order value, so a plan with order 0 is
        // emitted before one with order 1.
        super(
                Flowable.fromIterable(
                                api.getPlans()
                                        .stream()
                                        .map(plan -> KafkaSecurityPlanFactory.forPlan(api.getId(), plan, policyManager))
                                        .filter(Objects::nonNull)
                                        .sorted(Comparator.comparingInt(AbstractSecurityPlan::order))
                                        .collect(Collectors.toList())
                        )

        );
    }

    @Override
    protected Completable sendError(KafkaConnectionContext ctx, ExecutionFailure failure) {
        // The failure travels as the Completable's error signal, wrapped so that callers can read
        // its key.
        return Completable.error(new KafkaSecurityException(failure));
    }

    @Override
    protected Single<Boolean> executePlan(KafkaSecurityPlan securityPlan, KafkaConnectionContext ctx) {
        // A plan that completes yields the TRUE constant; an error from the plan propagates
        // unchanged.
        return securityPlan.execute(ctx).andThen(TRUE);
    }
}
