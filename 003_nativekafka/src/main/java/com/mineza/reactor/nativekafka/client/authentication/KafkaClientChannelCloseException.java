/*
 * Unchecked exception that only carries a Throwable as its cause.
 */
package com.mineza.reactor.nativekafka.client.authentication;

public class KafkaClientChannelCloseException extends RuntimeException {

    public KafkaClientChannelCloseException(Throwable cause) {
        super(cause);
    }
}
