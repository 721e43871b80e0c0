/*
 * Checked exception that carries an ExecutionFailure out of the security chain. It takes the
 * failure's message as its own and exposes the failure so that callers can check its key.
 */
package com.mineza.reactor.nativekafka.server.security;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

public class KafkaSecurityException extends Exception {
    public final ExecutionFailure executionFailure;

    public KafkaSecurityException(ExecutionFailure executionFailure) {
        super(executionFailure.message());
        this.executionFailure = executionFailure;
    }
}
