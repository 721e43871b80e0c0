/*
 * Wraps one request, and later its response, for the length of one exchange. Its parent in the
 * attribute chain is the connection context, so a request sees the connection's attributes while
 * its own writes stay local. Connection-wide data (principal, tracer, addresses, TLS, metrics,
 * counters) is read through the connection context, and each such accessor returns null when there
 * is none, as for the gateway's own internal requests. The response is attached later through its
 * setter, and from then on the template engine exposes it.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.counters.ConnectionRequestCounters;
import com.mineza.reactor.nativekafka.context.micrometer.Micrometer;
import com.mineza.reactor.nativekafka.el.EvaluableContext;
import com.mineza.reactor.nativekafka.el.EvaluableRequest;
import com.mineza.reactor.nativekafka.el.EvaluableResponse;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.gravitee.el.TemplateEngine;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.ComponentProvider;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The context of one request and its response. It reads the attributes of its connection and keeps its own; the
 * gateway's internal requests have no connection.
 */
public class DefaultKafkaExecutionContext extends AbstractKafkaContext implements KafkaExecutionContextInternal {

    private final long timestamp = System.currentTimeMillis();
    private final KafkaRequestInternal request;
    private final ComponentProvider componentProvider;
    private final KafkaConnectionContextInternal connectionContext;
    /**
     * Null until the setter is called once the response arrives.
     */
    private KafkaResponseInternal response;
    private NetworkController networkController;
    private List<TemplateVariableProvider> templateVariableProviders = List.of();
    private List<Completable> onResponseActions;

    /** The server socket the request came in on is not kept: the connection context stands for it. */
    public DefaultKafkaExecutionContext(
        KafkaRequestInternal request,
        ComponentProvider componentProvider,
        KafkaServerSocket kafkaServerSocket,
        KafkaConnectionContextInternal connectionContext
    ) {
        // A null connection context means no parent, so attribute reads stop at this context.
        super(connectionContext);
        this.request = request;
        this.componentProvider = componentProvider;
        this.connectionContext = connectionContext;
    }

    @Override
    public KafkaRequestInternal request() {
        return request;
    }

    @Override
    public KafkaResponseInternal response() {
        return response;
    }

    @Override
    public void response(KafkaResponseInternal response) {
        this.response = response;
    }

    @Override
    public ApiKeys apiKey() {
        // Read from the parsed request header on each call.
        return request.headerDelegate().apiKey();
    }

    @Override
    public int correlationId() {
        return request.headerDelegate().correlationId();
    }

    @Override
    public KafkaConnectionContextInternal connectionContext() {
        return connectionContext;
    }

    @Override
    public KafkaPrincipal principal() {
        // The principal lives on the connection once SASL has run; it is null for internal
        // requests.
        return connectionContext == null ? null : connectionContext.principal();
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        // This context's own provider wins. The connection's provider is used only when none was
        // given, and the result is null when neither exists.
        if (componentProvider != null) {
            return componentProvider.getComponent(componentClass);
        }
        return connectionContext == null ? null : connectionContext.getComponent(componentClass);
    }

    @Override
    public NetworkController networkController() {
        return networkController;
    }

    @Override
    public void networkController(NetworkController networkController) {
        this.networkController = networkController;
    }

    @Override
    public void templateVariableProviders(List<TemplateVariableProvider> templateVariableProviders) {
        // Null becomes the empty list, so getTemplateEngine can always iterate.
        this.templateVariableProviders = templateVariableProviders == null ? List.of() : templateVariableProviders;
    }

    @Override
    public List<Completable> getOnResponseActions() {
        return onResponseActions;
    }

    /** Built on each call, so that it sees the response once there is one. */
    @Override
    public TemplateEngine getTemplateEngine() {
        // A fresh engine is built on each call, so it reflects the current response. Providers,
        // then context, then request, then response are bound in that order, so the later bindings
        // override provider variables with the same names.
        TemplateEngine templateEngine = TemplateEngine.templateEngine();
        templateVariableProviders.forEach(provider -> provider.provide(templateEngine.getTemplateContext()));
        templateEngine.getTemplateContext().setVariable("context", new EvaluableContext(this));
        templateEngine.getTemplateContext().setVariable("request", new EvaluableRequest(request));
        // Before a response is attached, expressions see no "response" variable.
        if (response != null) {
            templateEngine.getTemplateContext().setVariable("response", new EvaluableResponse(response));
        }
        return templateEngine;
    }

    @Override
    public Tracer getTracer() {
        return connectionContext == null ? null : connectionContext.getTracer();
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public String remoteAddress() {
        return connectionContext == null ? null : connectionContext.remoteAddress();
    }

    @Override
    public String localAddress() {
        return connectionContext == null ? null : connectionContext.localAddress();
    }

    @Override
    public TlsSession tlsSession() {
        return connectionContext == null ? null : connectionContext.tlsSession();
    }

    @Override
    public Micrometer micrometer() {
        return connectionContext == null ? null : connectionContext.micrometer();
    }

    @Override
    public KafkaMetrology metrology() {
        return connectionContext == null ? null : connectionContext.metrology();
    }

    @Override
    public ConnectionRequestCounters requestCounters() {
        return connectionContext == null ? null : connectionContext.requestCounters();
    }

    @Override
    public String dumpForDebugging() {
        RequestHeader header = request.headerDelegate();
        // E.g. "[apiKey:FETCH] [apiVersion:13] [correlationId:7] [clientId:app]".
        return "[apiKey:" + header.apiKey() + "] [apiVersion:" + header.apiVersion() + "] [correlationId:" + header.correlationId()
            + "] [clientId:" + header.clientId() + "]";
    }
}
