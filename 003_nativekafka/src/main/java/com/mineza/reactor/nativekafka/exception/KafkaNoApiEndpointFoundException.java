/*
 * Unchecked IllegalArgumentException subtype that carries only a message.
 */
package com.mineza.reactor.nativekafka.exception;

public class KafkaNoApiEndpointFoundException extends IllegalArgumentException {

    public KafkaNoApiEndpointFoundException(String message) {
        super(message);
    }
}
