package com.mineza.reactor.nativekafka.tracing;

/**
 * Known Kafka-reactor error conditions, each carrying a structured origin
 * and a human-readable recommendation for operators and developers.
 *
 * <p>Error origins:
 * <ul>
 *   <li>{@code policy} — a configured Gravitee policy interrupted the flow</li>
 *   <li>{@code security} — authentication or authorization failed at the gateway security layer</li>
 *   <li>{@code config} — API/endpoint misconfiguration detected before reaching the backend</li>
 *   <li>{@code broker} — the upstream Kafka broker rejected or dropped the connection</li>
 *   <li>{@code internal} — unexpected gateway error not covered by other categories</li>
 * </ul>
 */
public enum KafkaTracingError {
    // --- Policy errors ---
    POLICY_FAILURE(
        "policy",
        "Check the failing policy configuration and its logs in the API flow"
    ),
    POLICY_INTERRUPTION(
        "policy",
        "Review the interrupting policy's condition and expected behavior"
    ),
    /**
     * Grouped under "policy" rather than "security", because a policy in the entrypoint-connect
     * phase produces the rejection.
     */
    ENTRYPOINT_CONNECT_REJECTION(
        "policy",
        "A policy in the entrypoint-connect phase rejected the connection; review IP filtering or rate-limit rules"
    ),

    // --- Security errors ---
    AUTHENTICATION_FAILURE(
        "security",
        "Verify client credentials and the security plan (API key, OAuth) attached to this API"
    ),

    // --- Config errors ---
    NO_ENDPOINT(
        "config",
        "Ensure the API has a valid Kafka endpoint configured with reachable broker addresses"
    ),

    // --- Broker errors ---
    BROKER_ERROR(
        "broker",
        "Check broker availability, network connectivity, and backend Kafka cluster health"
    ),

    // --- Internal errors ---
    INTERNAL(
        "internal",
        "Unexpected error; check gateway logs for the full stack trace"
    );

    /**
     * One of the origin values listed for ATTR_GRAVITEE_ERROR_ORIGIN.
     */
    private final String origin;
    private final String recommendation;

    KafkaTracingError(final String origin, final String recommendation) {
        this.origin = origin;
        this.recommendation = recommendation;
    }

    public String origin() {
        return origin;
    }

    public String recommendation() {
        return recommendation;
    }
}
