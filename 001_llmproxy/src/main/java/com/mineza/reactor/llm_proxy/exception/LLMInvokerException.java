package com.mineza.reactor.llm_proxy.exception;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Exception class for handling errors related to LLM (Large Language Model) invocations.
 */
public class LLMInvokerException extends Exception {

    @Getter
    private final Error error;
    @Getter
    private final Map<String, Object> params;

    /**
     * Private constructor for creating an exception with an error type and an empty parameter map.
     *
     * @param error The error type.
     */
    private LLMInvokerException(Error error) {
        // Map.of() yields an immutable empty map, so params is never null through this
        // constructor.
        this(error, Map.of());
    }

    /**
     * Private constructor for creating an exception with an error type and parameters.
     *
     * @param error The error type.
     * @param params A map of parameters related to the error.
     */
    private LLMInvokerException(Error error, Map<String, Object> params) {
        // The JSON body doubles as the exception message, so getMessage() and logs show the full
        // JSON text rather than a short sentence.
        super(error.getMessage());
        this.error = error;
        this.params = params;
    }

    /**
     * Converts this exception to an {@link ExecutionFailure} object.
     *
     * @return The execution failure object.
     */
    public ExecutionFailure toExecutionFailure() {
        return error.toExecutionFailure(params);
    }

    /**
     * Enum representing error types and their corresponding messages.
     */
    @AllArgsConstructor
    public enum Error {

        /**
         * Internal error.
         */
        INTERNAL_ERROR(500, """
                {
                  "error": {
                    "message": "An internal error occurred",
                    "type": "internal_error",
                    "code": "internal_error"
                  }
                }
                """);

        /**
         * HTTP status set on the failure; INTERNAL_ERROR uses 500.
         */
        @Getter
        private final int statusCode;
        @Getter
        private final String message;

        /**
         * Converts this error into an {@link ExecutionFailure} object.
         *
         * @param params A map of parameters related to the error.
         * @return The execution failure object.
         */
        public ExecutionFailure toExecutionFailure(Map<String, Object> params) {
            // The message is sent as the response body with content type application/json, so
            // every constant's text must stay valid JSON; the key is the constant name, e.g.
            // "INTERNAL_ERROR".
            return new ExecutionFailure()
                .statusCode(statusCode)
                .message(message)
                .contentType("application/json")
                .key(name())
                .parameters(params);
        }
    }
}
