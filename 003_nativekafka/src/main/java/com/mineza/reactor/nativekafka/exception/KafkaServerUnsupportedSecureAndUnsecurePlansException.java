/*
 * An IllegalArgumentException that carries only a message, with no cause.
 */
package com.mineza.reactor.nativekafka.exception;

public class KafkaServerUnsupportedSecureAndUnsecurePlansException extends IllegalArgumentException {

    public KafkaServerUnsupportedSecureAndUnsecurePlansException(String message) {
        super(message);
    }
}
