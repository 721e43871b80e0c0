// Stand-in for the gateway host's security chain: the first plan that applies and succeeds wins; none gives GATEWAY_PLAN_UNRESOLVABLE.
package io.gravitee.gateway.reactive.handlers.api.security;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.handlers.api.security.plan.AbstractSecurityPlan;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

/**
 * Plans are tried in order until one applies and executePlan yields true, leaving later plans
 * untried; with no such plan sendError gets a 401.
 */
public abstract class AbstractSecurityChain<P extends AbstractSecurityPlan<?, C>, C extends BaseExecutionContext> {

    protected static final Single<Boolean> TRUE = Single.just(true);

    private final Flowable<P> plans;

    protected AbstractSecurityChain(Flowable<P> plans) {
        this.plans = plans;
    }

    protected abstract Completable sendError(C ctx, ExecutionFailure failure);

    protected abstract Single<Boolean> executePlan(P plan, C ctx);

    public Completable execute(C ctx) {
        return plans
            .concatMapMaybe(plan -> plan.canExecute(ctx).flatMapMaybe(can -> can ? executePlan(plan, ctx).filter(Boolean::booleanValue) : Maybe.empty()))
            .firstElement()
            .switchIfEmpty(
                Single.defer(() ->
                    sendError(ctx, new ExecutionFailure(401).key("GATEWAY_PLAN_UNRESOLVABLE").message("Unauthorized")).andThen(Single.just(false))
                )
            )
            .ignoreElement();
    }
}
