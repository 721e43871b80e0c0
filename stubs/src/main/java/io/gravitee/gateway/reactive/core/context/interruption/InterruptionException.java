// Stand-in for the gateway host's interruption of a request whose response is already written.
package io.gravitee.gateway.reactive.core.context.interruption;

public class InterruptionException extends RuntimeException {

    public InterruptionException() {
        super(null, null, false, false);
    }
}
