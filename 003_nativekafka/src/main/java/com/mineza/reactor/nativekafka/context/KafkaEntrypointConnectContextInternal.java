/*
 * Gives entrypoint connect policies a context for one connection's connect phase. Internal
 * attributes, components, tracer, timestamp and TLS session are read from or written to the
 * wrapped connection context. Local and remote addresses come straight from the socket. A new
 * template engine is built on each call for one.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.el.EvaluableEntrypointConnectContext;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.vertx.rxjava3.core.net.NetSocket;

/**
 * The context of the entrypoint connect phase of a connection. Its attributes are its own (the caller copies the
 * connection's in and back); internal attributes, components and tracing are the connection's.
 */
public class KafkaEntrypointConnectContextInternal extends AbstractKafkaContext implements EntrypointConnectContext {

    private final NetSocket netSocket;
    private final KafkaConnectionContextInternal connectionContext;

    public KafkaEntrypointConnectContextInternal(NetSocket netSocket, KafkaConnectionContextInternal connectionContext) {
        super(null);
        this.netSocket = netSocket;
        this.connectionContext = connectionContext;
    }

    /**
     * Internal attribute writes go to the connection context, so they stay visible there once the
     * connect phase is over.
     */
    @Override
    public void setInternalAttribute(String name, Object value) {
        connectionContext.setInternalAttribute(name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        connectionContext.putInternalAttribute(name, value);
    }

    @Override
    public void removeInternalAttribute(String name) {
        connectionContext.removeInternalAttribute(name);
    }

    @Override
    public <T> T getInternalAttribute(String name) {
        return connectionContext.getInternalAttribute(name);
    }

    @Override
    public <T> java.util.Map<String, T> getInternalAttributes() {
        return connectionContext.getInternalAttributes();
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        return connectionContext.getComponent(componentClass);
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        // A fresh engine is built on each call. The connection's providers fill its context first,
        // then "context" is bound to this phase's view; being set last, it replaces any "context"
        // variable a provider set.
        TemplateEngine templateEngine = TemplateEngine.templateEngine();
        connectionContext.templateVariableProviders().forEach(provider -> provider.provide(templateEngine.getTemplateContext()));
        templateEngine.getTemplateContext().setVariable("context", new EvaluableEntrypointConnectContext(this));
        return templateEngine;
    }

    @Override
    public Tracer getTracer() {
        return connectionContext.getTracer();
    }

    /**
     * Returns the connection's timestamp, not one taken when this context was built.
     */
    @Override
    public long timestamp() {
        return connectionContext.timestamp();
    }

    @Override
    public String remoteAddress() {
        // Returns the host only, without the port, or null when the socket reports no remote
        // address.
        return netSocket.remoteAddress() == null ? null : netSocket.remoteAddress().host();
    }

    @Override
    public String localAddress() {
        return netSocket.localAddress() == null ? null : netSocket.localAddress().host();
    }

    @Override
    public TlsSession tlsSession() {
        return connectionContext.tlsSession();
    }
}
