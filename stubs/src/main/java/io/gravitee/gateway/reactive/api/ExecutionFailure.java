// Stand-in for the gateway host's execution failure: what an interrupted request answers.
package io.gravitee.gateway.reactive.api;

import java.util.Map;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@NoArgsConstructor
public class ExecutionFailure {

    private int statusCode;
    private String key;
    private String message;
    private String contentType;
    private Map<String, Object> parameters;
    private Throwable cause;

    public ExecutionFailure(int statusCode) {
        this.statusCode = statusCode;
    }
}
