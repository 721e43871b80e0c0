// Stand-in for the gateway host's execution warning: a failure that does not stop the request.
package io.gravitee.gateway.reactive.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
public class ExecutionWarn {

    private final String key;
    private String message;
    private Throwable cause;

    public ExecutionWarn(String key) {
        this.key = key;
    }
}
