// Stand-in for the gateway host's execution phase.
package io.gravitee.gateway.reactive.api;

public enum ExecutionPhase {
    REQUEST,
    RESPONSE,
    MESSAGE_REQUEST,
    MESSAGE_RESPONSE,
    ENTRYPOINT_CONNECT,
}
