/*
 * Holds what lives as long as one client socket: a random id and its creation time, the socket for
 * addresses and TLS, the principal, callbacks and mechanism set during SASL, the tracer, the
 * request counters, and the micrometer and metrology objects built in the constructor. It is the
 * root of the attribute chain, with no parent, so each request context built on it inherits its
 * attributes. Principal, callbacks, mechanism and tracer are volatile fields, so a value set on
 * one thread is seen by readers on other threads.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.counters.ConnectionRequestCounters;
import com.mineza.reactor.nativekafka.context.micrometer.Micrometer;
import com.mineza.reactor.nativekafka.el.EvaluableContext;
import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;

import io.gravitee.el.TemplateEngine;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.ComponentProvider;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.vertx.rxjava3.core.net.NetSocket;
import io.vertx.core.net.SocketAddress;

import java.util.List;
import java.util.UUID;

import javax.security.auth.callback.Callback;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The context of one client connection: its socket, its principal and SASL exchange, its attributes and the
 * per-connection metrics.
 */
public class DefaultKafkaConnectionContext extends AbstractKafkaContext implements KafkaConnectionContextInternal {

    /**
     * A random UUID, distinct for each connection.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Wall-clock millis taken when this connection context is constructed.
     */
    private final long timestamp = System.currentTimeMillis();
    private final ComponentProvider componentProvider;
    private final NetSocket netSocket;
    private final TopicIdentityRegistry topicIdentityRegistry;
    private final ConnectionRequestCounters requestCounters = new ConnectionRequestCounters();
    private final Micrometer micrometer;
    private final KafkaMetrology metrology;
    private volatile KafkaPrincipal principal;
    private volatile Callback[] callbacks;
    private volatile String saslMechanism;
    private volatile Tracer tracer;
    /**
     * Starts empty so that getTemplateEngine can iterate without a null check.
     */
    private List<TemplateVariableProvider> templateVariableProviders = List.of();
    private TemplateEngine templateEngine;

    public DefaultKafkaConnectionContext(
        ComponentProvider componentProvider,
        NetSocket netSocket,
        TopicIdentityRegistry topicIdentityRegistry,
        KafkaReporterService kafkaReporterService,
        NativeApi api,
        Node node,
        Configuration configuration
    ) {
        // No parent, so attribute lookups end here.
        super(null);
        this.componentProvider = componentProvider;
        this.netSocket = netSocket;
        this.topicIdentityRegistry = topicIdentityRegistry;
        this.micrometer = Micrometer.create(node, configuration, this);
        this.metrology = new KafkaMetrology(kafkaReporterService, api, this);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public NetSocket netSocket() {
        return netSocket;
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        // Returns null when no provider was given, instead of failing.
        return componentProvider == null ? null : componentProvider.getComponent(componentClass);
    }

    @Override
    public KafkaPrincipal principal() {
        return principal;
    }

    @Override
    public void principal(KafkaPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public Callback[] callbacks() {
        return callbacks;
    }

    @Override
    public void callbacks(Callback[] callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public String saslMechanism() {
        return saslMechanism;
    }

    @Override
    public void saslMechanism(String saslMechanism) {
        this.saslMechanism = saslMechanism;
    }

    @Override
    public List<TemplateVariableProvider> templateVariableProviders() {
        return templateVariableProviders;
    }

    @Override
    public void templateVariableProviders(List<TemplateVariableProvider> templateVariableProviders) {
        // Null becomes the empty list, which keeps the field non-null.
        this.templateVariableProviders = templateVariableProviders == null ? List.of() : templateVariableProviders;
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        // Built once, on the first call, and reused afterwards. Providers set after that first
        // call are not applied to the cached engine, so they must be set before any expression is
        // evaluated.
        if (templateEngine == null) {
            templateEngine = TemplateEngine.templateEngine();
            templateVariableProviders.forEach(provider -> provider.provide(templateEngine.getTemplateContext()));
            // "context" is bound after the providers, so it overrides any provider variable with
            // that name.
            templateEngine.getTemplateContext().setVariable("context", new EvaluableContext(this));
        }
        return templateEngine;
    }

    @Override
    public Tracer getTracer() {
        return tracer;
    }

    @Override
    public void tracer(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public String remoteAddress() {
        // Returns the host only, without the port, and null when the socket reports no address.
        return host(netSocket.remoteAddress());
    }

    @Override
    public String localAddress() {
        return host(netSocket.localAddress());
    }

    @Override
    public TlsSession tlsSession() {
        // Creates a new TlsSession wrapper on every call, and returns null for a plaintext socket.
        return netSocket.isSsl() ? new TlsSession(netSocket.sslSession()) : null;
    }

    @Override
    public TopicIdentityRegistry topicIdentityRegistry() {
        return topicIdentityRegistry;
    }

    @Override
    public ConnectionRequestCounters requestCounters() {
        return requestCounters;
    }

    @Override
    public Micrometer micrometer() {
        return micrometer;
    }

    @Override
    public KafkaMetrology metrology() {
        return metrology;
    }

    private static String host(SocketAddress address) {
        return address == null ? null : address.host();
    }
}
