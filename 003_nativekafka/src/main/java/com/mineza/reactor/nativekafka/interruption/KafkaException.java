/*
 * Runtime exception that carries the Kafka execution context it was raised in, exposed through a
 * Lombok-generated getter; one constructor also wraps a cause.
 */
package com.mineza.reactor.nativekafka.interruption;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;

import lombok.Getter;

@Getter
public class KafkaException extends RuntimeException {

    private static final long serialVersionUID = 7312020357404403866L;

    private final KafkaExecutionContextInternal context;

    /**
     * No message or cause is set here, so getMessage returns null unless a subclass overrides it.
     */
    public KafkaException(KafkaExecutionContextInternal context) {
        this.context = context;
    }

    public KafkaException(KafkaExecutionContextInternal context, Throwable cause) {
        super(cause);
        this.context = context;
    }
}
