// Stand-in for the gateway host's HTTP execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import org.slf4j.Logger;

public interface HttpExecutionContext {
    <T> T getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    <T> T getInternalAttribute(String name);

    void setInternalAttribute(String name, Object value);

    HttpPlainRequest request();

    HttpPlainResponse response();

    Metrics metrics();

    /** Errors with an InterruptionFailureException carrying the failure. */
    Completable interruptWith(ExecutionFailure failure);

    /** Errors with an InterruptionException: the request ends with the response written so far. */
    Completable interrupt();

    Logger withLogger(Logger logger);

    /** An EL engine where #request and #context name the request and this context. */
    TemplateEngine getTemplateEngine();
}
