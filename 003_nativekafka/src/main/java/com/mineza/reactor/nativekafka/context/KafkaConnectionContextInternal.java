/*
 * Declares how the reactor's own code sees one client connection, on top of the gateway's Kafka
 * connection context. It adds the socket, setters for what authentication and setup fill in later,
 * and the per-connection request counters and metrics holders. The principal getter is inherited
 * from the interface it shares with request contexts.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.counters.ConnectionRequestCounters;
import com.mineza.reactor.nativekafka.context.micrometer.Micrometer;

import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.List;

import javax.security.auth.callback.Callback;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The context of one client connection, as the reactor's own code sees it.
 */
public interface KafkaConnectionContextInternal extends KafkaConnectionContext, KafkaBaseExecutionContextInternal {
    /** Unique id of the connection. */
    String id();

    NetSocket netSocket();

    void principal(KafkaPrincipal principal);

    void callbacks(Callback[] callbacks);

    void saslMechanism(String saslMechanism);

    List<TemplateVariableProvider> templateVariableProviders();

    void templateVariableProviders(List<TemplateVariableProvider> templateVariableProviders);

    void tracer(Tracer tracer);

    ConnectionRequestCounters requestCounters();

    Micrometer micrometer();

    /**
     * KafkaMetrology reads the plan and application attributes from the connection context it was
     * built with, each time it reports.
     */
    KafkaMetrology metrology();
}
