// Stand-in for the gateway host's error of an expression that cannot be evaluated.
package io.gravitee.el.exceptions;

public class ExpressionEvaluationException extends RuntimeException {

    public ExpressionEvaluationException(String expression, Throwable cause) {
        super("Unable to evaluate expression " + expression, cause);
    }
}
