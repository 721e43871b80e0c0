package com.mineza.reactor.nativekafka.reporter;

/**
 * The side to which a connection failure is attributed.
 */
public enum FailureSide {
    DOWNSTREAM,
    UPSTREAM,
    INTERNAL,
    /**
     * Used when a failure cannot be attributed to any other side.
     */
    UNKNOWN,
}
