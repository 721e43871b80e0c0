/*
 * Checked exception that only wraps another exception as its cause, with no message of its own.
 */
package com.mineza.reactor.nativekafka.client.authentication;

public class KafkaClientAuthenticationException extends Exception {

    public KafkaClientAuthenticationException(Exception ex) {
        super(ex);
    }

    private static final long serialVersionUID = -8596620575986681034L;

}
