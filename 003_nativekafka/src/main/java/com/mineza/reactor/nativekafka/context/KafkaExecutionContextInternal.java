package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.counters.ConnectionRequestCounters;
import com.mineza.reactor.nativekafka.context.micrometer.Micrometer;

import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * The context of one request and its response, as the reactor's own code sees it.
 */
public interface KafkaExecutionContextInternal extends KafkaExecutionContext, KafkaBaseExecutionContextInternal {
    @Override
    KafkaRequestInternal request();

    @Override
    KafkaResponseInternal response();

    void response(KafkaResponseInternal response);

    ApiKeys apiKey();

    int correlationId();

    NetworkController networkController();

    void networkController(NetworkController networkController);

    void templateVariableProviders(List<TemplateVariableProvider> templateVariableProviders);

    /** Actions registered by policies to run once the response is known; null when none. */
    List<Completable> getOnResponseActions();

    /** A short description of the request, for trace logs. */
    String dumpForDebugging();

    Micrometer micrometer();

    KafkaMetrology metrology();

    ConnectionRequestCounters requestCounters();
}
