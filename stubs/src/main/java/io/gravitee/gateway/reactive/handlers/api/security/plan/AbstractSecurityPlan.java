// Stand-in for the gateway host's security plan: a plan applies when its policy finds a token; running it sets the plan attribute.
package io.gravitee.gateway.reactive.handlers.api.security.plan;

import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

public abstract class AbstractSecurityPlan<P, C extends BaseExecutionContext> {

    public static final String ATTR_PLAN = "gravitee.attribute.plan";

    protected final String planId;
    protected final P policy;
    protected final String selectionRule;

    protected AbstractSecurityPlan(String planId, P policy, String selectionRule) {
        this.planId = planId;
        this.policy = policy;
        this.selectionRule = selectionRule;
    }

    protected abstract Maybe<SecurityToken> extractSecurityToken(C ctx);

    protected abstract Completable executeSecurityPolicy(C ctx, ExecutionPhase phase);

    /**
     * Only whether a token is found decides here, and selectionRule is never evaluated; the
     * gateway's plan also requires its selection rule, when one is set, to evaluate to true.
     */
    public Single<Boolean> canExecute(C ctx) {
        return extractSecurityToken(ctx).map(token -> true).defaultIfEmpty(false);
    }

    public Completable execute(C ctx, ExecutionPhase phase) {
        return executeSecurityPolicy(ctx, phase).doOnComplete(() -> ctx.setAttribute(ATTR_PLAN, planId));
    }

    public int order() {
        return 0;
    }

    public String id() {
        return planId;
    }
}
