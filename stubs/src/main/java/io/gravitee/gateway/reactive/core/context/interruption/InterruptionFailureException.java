// Stand-in for the gateway host's interruption of a request with a failure.
package io.gravitee.gateway.reactive.core.context.interruption;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import lombok.Getter;

@Getter
public class InterruptionFailureException extends RuntimeException {

    private final ExecutionFailure executionFailure;

    public InterruptionFailureException(ExecutionFailure executionFailure) {
        super(executionFailure.message(), null, false, false);
        this.executionFailure = executionFailure;
    }
}
