/*
 * Exception whose getter exposes a prepared Kafka response together with the inherited execution
 * context, so a handler can reply with that response.
 */
package com.mineza.reactor.nativekafka.interruption;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;

import lombok.Getter;

import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Interrupts the processing, carrying the response to use.
 */
@Getter
public class KafkaInterruptionException extends KafkaException {

    private static final long serialVersionUID = 1696808292143038749L;

    private final AbstractResponse response;

    /**
     * Built without a cause, so only the stack trace shows where processing was stopped.
     */
    public KafkaInterruptionException(AbstractResponse response, KafkaExecutionContextInternal context) {
        super(context);
        this.response = response;
    }
}
