/*
 * Wraps a Kafka execution or connection context for expression language, exposing its attributes,
 * remote and local addresses, TLS session and principal. Both constructors store the context as
 * the shared base type, so every getter works the same for either kind.
 */
package com.mineza.reactor.nativekafka.el;

import com.mineza.reactor.nativekafka.context.KafkaBaseExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;

import io.gravitee.gateway.api.el.EvaluableSSLSession;

import java.util.Map;

public class EvaluableContext {
    private final KafkaBaseExecutionContextInternal ctx;

    public EvaluableContext(KafkaExecutionContextInternal ctx) {
        this.ctx = ctx;
    }

    public EvaluableContext(KafkaConnectionContextInternal ctx) {
        this.ctx = ctx;
    }

    public Map<String, Object> getAttributes() {
        return ctx.getAttributes();
    }

    public String getRemoteAddress() {
        return ctx.remoteAddress();
    }

    public String getLocalAddress() {
        return ctx.localAddress();
    }

    /**
     * Each call builds a fresh wrapper around the current TLS session.
     */
    public EvaluableSSLSession getSsl() {
        return new EvaluableSSLSession(ctx.tlsSession());
    }

    public EvaluablePrincipal getPrincipal() {
        return new EvaluablePrincipal(ctx.principal());
    }
}
