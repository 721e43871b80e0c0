/*
 * Checked exception that wraps why a Kafka client failed to authenticate and can carry that
 * connection's context; the context field is transient, so serializing the exception drops it.
 */
package com.mineza.reactor.nativekafka.server.authentication;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

public class KafkaServerAuthenticationException extends Exception {

    private static final long serialVersionUID = -6591158087144136867L;

    /** The connection that failed to authenticate, when known. */
    private final transient KafkaConnectionContextInternal context;

    /**
     * Leaves the context null, for failures whose connection is not known.
     */
    public KafkaServerAuthenticationException(Exception cause) {
        this(cause, null);
    }

    public KafkaServerAuthenticationException(Exception cause, KafkaConnectionContextInternal context) {
        super(cause);
        this.context = context;
    }

    public KafkaConnectionContextInternal getContext() {
        return context;
    }
}
