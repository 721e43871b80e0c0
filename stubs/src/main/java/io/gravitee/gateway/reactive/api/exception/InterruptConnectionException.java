// Stand-in for the gateway host's signal that a policy ends the connection.
package io.gravitee.gateway.reactive.api.exception;

public class InterruptConnectionException extends RuntimeException {

    public InterruptConnectionException(String message) {
        super(message);
    }
}
