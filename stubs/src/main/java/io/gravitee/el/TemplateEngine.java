// Stand-in for the gateway host's EL template engine: a Spring expression, written as {expression}, over the context variables (#name).
package io.gravitee.el;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.reactivex.rxjava3.core.Maybe;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class TemplateEngine {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final TemplateContext templateContext = new TemplateContext();

    public static TemplateEngine templateEngine() {
        return new TemplateEngine();
    }

    public TemplateContext getTemplateContext() {
        return templateContext;
    }

    /**
     * Only text wholly wrapped in braces is unwrapped here, unlike the host engine, which also
     * parses text mixing literals with {expressions}.
     */
    public <T> T getValue(String expression, Class<T> type) {
        String text = expression.trim();
        if (text.startsWith("{") && text.endsWith("}")) {
            text = text.substring(1, text.length() - 1);
        }
        StandardEvaluationContext evaluation = new StandardEvaluationContext();
        templateContext.variables().forEach(evaluation::setVariable);
        try {
            return PARSER.parseExpression(text).getValue(evaluation, type);
        } catch (RuntimeException e) {
            throw new ExpressionEvaluationException(expression, e);
        }
    }

    public <T> Maybe<T> eval(String expression, Class<T> type) {
        return Maybe.fromCallable(() -> getValue(expression, type));
    }
}
