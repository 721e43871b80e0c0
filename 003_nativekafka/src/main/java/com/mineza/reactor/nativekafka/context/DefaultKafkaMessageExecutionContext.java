/*
 * Gives one Kafka message exchange, either the request side or the response side, an execution
 * context of its own on top of a shared, connection-level KafkaExecutionContextInternal. Which
 * side is present depends on the constructor used, and the other side stays null. Attributes,
 * internal attributes, tracing, addresses, TLS session, principal, warnings and logging are all
 * forwarded to the wrapped context, so they are shared with it. getTemplateEngine(KafkaMessage)
 * also binds the given message as an expression variable before it returns the wrapped engine.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.el.EvaluableMessage;

import io.gravitee.el.TemplateContext;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.tracing.Tracer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;

public class DefaultKafkaMessageExecutionContext implements KafkaMessageExecutionContextInternal {

    private final KafkaExecutionContextInternal kafkaExecutionContextInternal;
    /**
     * Assigned only by the request constructor, so request() returns null for a context built
     * around a response.
     */
    private KafkaMessageRequestInternal messageRequest;
    /**
     * Assigned only by the response constructor, so response() returns null for a context built
     * around a request.
     */
    private KafkaMessageResponseInternal messageResponse;
    private TemplateEngine templateEngine;

    /**
     * Builds a request-side context, which leaves the response null.
     */
    public DefaultKafkaMessageExecutionContext(KafkaMessageRequestInternal messageRequest, KafkaExecutionContextInternal kafkaExecutionContextInternal) {
        this.messageRequest = messageRequest;
        this.kafkaExecutionContextInternal = kafkaExecutionContextInternal;
    }

    /**
     * Builds a response-side context, which leaves the request null.
     */
    public DefaultKafkaMessageExecutionContext(KafkaMessageResponseInternal messageResponse, KafkaExecutionContextInternal kafkaExecutionContextInternal) {
        this.messageResponse = messageResponse;
        this.kafkaExecutionContextInternal = kafkaExecutionContextInternal;
    }

    @Override
    public KafkaExecutionContext executionContext() {
        // Returns the wrapped context itself, so callers reach the same shared state that the
        // delegate methods below use.
        return kafkaExecutionContextInternal;
    }

    @Override
    public KafkaMessageRequestInternal request() {
        return messageRequest;
    }

    @Override
    public KafkaMessageResponseInternal response() {
        return messageResponse;
    }

    // Simple delegate methods

    @Override
    public <T> T getComponent(Class<T> type) {
        return kafkaExecutionContextInternal.getComponent(type);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Attributes are stored in the wrapped context, so a value set here is also seen by any
        // other context built on the same execution context.
        kafkaExecutionContextInternal.setAttribute(name, value);
    }

    @Override
    public void putAttribute(String name, Object value) {
        kafkaExecutionContextInternal.putAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        kafkaExecutionContextInternal.removeAttribute(name);
    }

    @Override
    public <T> T getAttribute(String name) {
        return kafkaExecutionContextInternal.getAttribute(name);
    }

    @Override
    public <T> List<T> getAttributeAsList(String name) {
        return kafkaExecutionContextInternal.getAttributeAsList(name);
    }

    @Override
    public Set<String> getAttributeNames() {
        return kafkaExecutionContextInternal.getAttributeNames();
    }

    @Override
    public <T> Map<String, T> getAttributes() {
        return kafkaExecutionContextInternal.getAttributes();
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        // Internal attributes are forwarded in the same way and are kept apart from the public
        // attribute map.
        kafkaExecutionContextInternal.setInternalAttribute(name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        kafkaExecutionContextInternal.putInternalAttribute(name, value);
    }

    @Override
    public void removeInternalAttribute(String name) {
        kafkaExecutionContextInternal.removeInternalAttribute(name);
    }

    @Override
    public <T> T getInternalAttribute(String name) {
        return kafkaExecutionContextInternal.getInternalAttribute(name);
    }

    @Override
    public <T> Map<String, T> getInternalAttributes() {
        return kafkaExecutionContextInternal.getInternalAttributes();
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        return kafkaExecutionContextInternal.getTemplateEngine();
    }

    @Override
    public TemplateEngine getTemplateEngine(KafkaMessage message) {
        // The engine is taken from the wrapped context, and the variable below is set on that
        // engine's template context. Any expression later evaluated with this engine therefore
        // sees this message.
        TemplateEngine templateEngine = kafkaExecutionContextInternal.getTemplateEngine();

        // Wrap message into EvaluableMessage context
        TemplateContext templateContext = templateEngine.getTemplateContext();
        // Expressions reach the message only through the EvaluableMessage wrapper, under the
        // variable name message.
        templateContext.setVariable("message", new EvaluableMessage(message));

        return templateEngine;
    }

    @Override
    public Tracer getTracer() {
        return kafkaExecutionContextInternal.getTracer();
    }

    @Override
    public long timestamp() {
        return kafkaExecutionContextInternal.timestamp();
    }

    @Override
    public String remoteAddress() {
        return kafkaExecutionContextInternal.remoteAddress();
    }

    @Override
    public String localAddress() {
        return kafkaExecutionContextInternal.localAddress();
    }

    @Override
    public TlsSession tlsSession() {
        return kafkaExecutionContextInternal.tlsSession();
    }

    @Override
    public void warnWith(ExecutionWarn executionWarn) {
        // Warnings are recorded on the wrapped context, not on this message context.
        kafkaExecutionContextInternal.warnWith(executionWarn);
    }

    @Override
    public KafkaPrincipal principal() {
        return kafkaExecutionContextInternal.principal();
    }

    @Override
    public Logger withLogger(Logger delegate) {
        // The logger adaptation is left entirely to the wrapped context.
        return kafkaExecutionContextInternal.withLogger(delegate);
    }
}
