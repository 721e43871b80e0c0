// Stand-in for the gateway host's conditional policy: runs the wrapped policy only when its EL condition holds.
package io.gravitee.gateway.reactive.policy;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.reactivex.rxjava3.core.Completable;
import java.util.function.Function;

public class HttpConditionalPolicy implements HttpPolicy, ConditionSupplier {

    private final HttpPolicy policy;
    private final String condition;
    private final ExpressionLanguageConditionFilter<HttpConditionalPolicy> filter;

    public HttpConditionalPolicy(HttpPolicy policy, String condition, ExpressionLanguageConditionFilter<HttpConditionalPolicy> filter) {
        this.policy = policy;
        this.condition = condition;
        this.filter = filter;
    }

    @Override
    public String id() {
        return policy.id();
    }

    @Override
    public String getCondition() {
        return condition;
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        return when(ctx, policy::onRequest);
    }

    @Override
    public Completable onResponse(HttpPlainExecutionContext ctx) {
        return when(ctx, policy::onResponse);
    }

    private Completable when(HttpPlainExecutionContext ctx, Function<HttpPlainExecutionContext, Completable> phase) {
        return filter.filter(ctx, this).flatMapCompletable(kept -> phase.apply(ctx));
    }
}
