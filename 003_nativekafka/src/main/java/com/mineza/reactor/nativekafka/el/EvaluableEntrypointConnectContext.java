/*
 * Read-only wrapper around an internal entrypoint connect context. Each getter forwards to that
 * context, giving its attributes map and its remote and local addresses under getter-style names,
 * and keeps no state of its own beyond the wrapped context.
 */
package com.mineza.reactor.nativekafka.el;

import com.mineza.reactor.nativekafka.context.KafkaEntrypointConnectContextInternal;

import java.util.Map;

public class EvaluableEntrypointConnectContext {

    private final KafkaEntrypointConnectContextInternal ctx;

    public EvaluableEntrypointConnectContext(KafkaEntrypointConnectContextInternal ctx) {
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
}
