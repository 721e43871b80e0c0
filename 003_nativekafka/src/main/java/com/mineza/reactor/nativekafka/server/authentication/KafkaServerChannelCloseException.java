/*
 * Unchecked wrapper for an I/O error raised while closing the SASL channel or its builder.
 */
package com.mineza.reactor.nativekafka.server.authentication;

public class KafkaServerChannelCloseException  extends RuntimeException {

    public KafkaServerChannelCloseException(Throwable cause) {
        super(cause);
    }

}
