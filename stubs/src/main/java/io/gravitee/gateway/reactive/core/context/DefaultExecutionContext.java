// Stand-in for the gateway host's per-request execution context: attributes, request, response, metrics.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.reactivex.rxjava3.core.Completable;
import java.util.HashMap;
import java.util.Map;
import lombok.Getter;
import org.slf4j.Logger;

/**
 * Attributes and internal attributes sit in two plain maps; in this stub withLogger returns the
 * logger unchanged, getTemplateEngine builds a new engine on each call with only request and
 * context set, and interrupt and interruptWith return a Completable failing with an interruption
 * exception.
 */
public class DefaultExecutionContext implements MutableExecutionContext {

    @Getter
    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private final HttpPlainRequest request;
    private final HttpPlainResponse response;
    private final Metrics metrics = new Metrics();
    private EntityResolver entityResolver;

    public DefaultExecutionContext(HttpPlainRequest request, HttpPlainResponse response) {
        this.request = request;
        this.response = response;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    @Override
    public HttpPlainRequest request() {
        return request;
    }

    @Override
    public HttpPlainResponse response() {
        return response;
    }

    @Override
    public Metrics metrics() {
        return metrics;
    }

    @Override
    public Completable interruptWith(ExecutionFailure failure) {
        return Completable.error(new InterruptionFailureException(failure));
    }

    @Override
    public Completable interrupt() {
        return Completable.error(new InterruptionException());
    }

    @Override
    public Logger withLogger(Logger logger) {
        return logger;
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        TemplateEngine templateEngine = TemplateEngine.templateEngine();
        templateEngine.getTemplateContext().setVariable("request", request);
        templateEngine.getTemplateContext().setVariable("context", this);
        return templateEngine;
    }

    @Override
    public MutableExecutionContext entityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
        return this;
    }

    @Override
    public EntityResolver entityResolver() {
        return entityResolver;
    }
}
