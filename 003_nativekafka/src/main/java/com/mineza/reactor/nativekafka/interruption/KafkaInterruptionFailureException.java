/*
 * Stops processing with a Kafka protocol error: that error's own exception becomes the cause, and
 * its text becomes this exception's message.
 */
package com.mineza.reactor.nativekafka.interruption;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;

import org.apache.kafka.common.protocol.Errors;

public class KafkaInterruptionFailureException extends KafkaException {

    private final Errors errors;

    public KafkaInterruptionFailureException(Errors errors, KafkaExecutionContextInternal context) {
        // errors must not be null, because exception() is called on it before the field is
        // assigned.
        super(context, errors.exception());
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        return errors.message();
    }
}
