package com.mineza.reactor.nativekafka.server.authentication;

/**
 * Checked wrapper for any failure raised while authenticating a connection's frames.
 */
public class KafkaServerAuthenticationException extends Exception {

    private static final long serialVersionUID = -6591158087144136867L;

    public KafkaServerAuthenticationException(Exception cause) {
        super(cause);
    }
}
