/*
 * Lists the Kafka security protocols and tells which of them use TLS and which use SASL.
 */
package com.mineza.connector.nativekafka.endpoint.configuration.security;

/**
 * The Kafka security protocols of a backend connection.
 */
public enum SecurityProtocol {
    PLAINTEXT,
    SSL,
    SASL_PLAINTEXT,
    SASL_SSL;

    public boolean isSsl() {
        return this == SSL || this == SASL_SSL;
    }

    /**
     * Static, so a null protocol yields false instead of failing.
     */
    public static boolean isSasl(SecurityProtocol protocol) {
        return protocol == SASL_PLAINTEXT || protocol == SASL_SSL;
    }
}
