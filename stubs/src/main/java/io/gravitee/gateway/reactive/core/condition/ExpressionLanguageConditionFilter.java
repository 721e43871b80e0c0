// Stand-in for the gateway host's EL condition filter: keeps the element when its condition, a Spring expression over the request and the attributes, is true.
package io.gravitee.gateway.reactive.core.condition;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

public class ExpressionLanguageConditionFilter<T extends ConditionSupplier> {

    /** The condition is written as {expression}; #request and #context name the request and the context. */
    public Maybe<T> filter(HttpExecutionContext ctx, T element) {
        return ctx.getTemplateEngine().eval(element.getCondition(), Boolean.class).filter(Boolean::booleanValue).map(kept -> element);
    }

    /** For a native context: the condition is evaluated by the context's template engine. */
    public Maybe<T> filter(io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext ctx, T element) {
        return ctx.getTemplateEngine().eval(element.getCondition(), Boolean.class).filter(Boolean::booleanValue).map(kept -> element);
    }
}
