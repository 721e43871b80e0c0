// Stand-in for the gateway host's EL condition filter: keeps the element when its condition, a Spring expression over the request and the attributes, is true.
package io.gravitee.gateway.reactive.core.condition;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Maybe;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ExpressionLanguageConditionFilter<T extends ConditionSupplier> {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    /** The condition is written as {expression}; #request and #context name the request and the context. */
    public Maybe<T> filter(HttpExecutionContext ctx, T element) {
        return Maybe.fromCallable(() -> {
            String condition = element.getCondition().trim();
            if (condition.startsWith("{") && condition.endsWith("}")) {
                condition = condition.substring(1, condition.length() - 1);
            }
            StandardEvaluationContext evaluation = new StandardEvaluationContext();
            evaluation.setVariable("request", ctx.request());
            evaluation.setVariable("context", ctx);
            return Boolean.TRUE.equals(PARSER.parseExpression(condition).getValue(evaluation, Boolean.class)) ? element : null;
        });
    }

    /** For a native context: the condition is evaluated by the context's template engine. */
    public Maybe<T> filter(io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext ctx, T element) {
        return ctx.getTemplateEngine().eval(element.getCondition(), Boolean.class).filter(Boolean::booleanValue).map(kept -> element);
    }
}
