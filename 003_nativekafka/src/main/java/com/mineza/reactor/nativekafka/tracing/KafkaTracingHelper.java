package com.mineza.reactor.nativekafka.tracing;

import io.gravitee.gateway.reactive.api.ExecutionPhase;

/**
 * Common constants and utilities for the Kafka reactor tracing support,
 * providing a single source of truth for attribute keys and execution context labels.
 */
public final class KafkaTracingHelper {

    // ---- Execution context attributes ----

    /**
     * Connection-level attribute marking that the root span has already been closed.
     */
    public static final String ATTR_ROOT_SPAN_ENDED = "tracing.root-span.ended";

    /**
     * Attribute key prefix used when storing child spans on the execution context.
     * Full key is {@code tracing.span.<spanName>}.
     */
    public static final String ATTR_PREFIX_SPAN = "tracing.span.";

    // ---- Span attribute keys (OTel semantic conventions) ----

    /** Messaging system — always {@code "kafka"} for this reactor. */
    public static final String ATTR_MESSAGING_SYSTEM = "messaging.system";

    /** Server hostname or IP address of the broker. */
    public static final String ATTR_SERVER_ADDRESS = "server.address";

    /** Server port of the broker. */
    public static final String ATTR_SERVER_PORT = "server.port";

    /** Remote peer IP address of the connecting client. */
    public static final String ATTR_NETWORK_PEER_ADDRESS = "network.peer.address";

    /** Remote peer port of the connecting client. */
    public static final String ATTR_NETWORK_PEER_PORT = "network.peer.port";

    /** Standard OTel error type attribute. */
    public static final String ATTR_ERROR_TYPE = "error.type";

    /** Error message attribute. */
    public static final String ATTR_ERROR_MESSAGE = "error.message";

    /** Gravitee-specific: API id. */
    public static final String ATTR_GRAVITEE_API_ID = "gravitee.api.id";

    /**
     * Gravitee-specific: structured origin category for the error.
     * Values: {@code policy}, {@code security}, {@code config}, {@code broker}, {@code internal}.
     */
    public static final String ATTR_GRAVITEE_ERROR_ORIGIN = "gravitee.error.origin";

    /**
     * Gravitee-specific: human-readable recommendation to resolve the error.
     */
    public static final String ATTR_GRAVITEE_ERROR_RECOMMENDATION = "gravitee.error.recommendation";

    // ---- Phase / flow / policy span attribute keys ----

    /** Attribute recording which execution phase a span represents (e.g., {@code "entrypoint_connect"}, {@code "publish"}). */
    public static final String ATTR_GRAVITEE_EXECUTION_PHASE = "gravitee.execution.phase";

    /** Attribute recording the id of the policy executing inside a span. */
    public static final String ATTR_GRAVITEE_POLICY = "gravitee.policy";

    /** Attribute holding a policy-provided description of its operation. */
    public static final String ATTR_GRAVITEE_POLICY_DESCRIPTION = "gravitee.policy.description";

    /** Kafka-specific: the Kafka API key name of the request being processed (e.g., {@code "PRODUCE"}). */
    public static final String ATTR_KAFKA_API_KEY = "kafka.api.key";

    /** Flow identifier attribute used on flow spans. */
    public static final String ATTR_FLOW = "flow";

    // ---- Messaging attribute keys ----

    /** Messaging destination (topic) name. */
    public static final String ATTR_MESSAGING_DESTINATION_NAME = "messaging.destination.name";

    /** Consumer group name. */
    public static final String ATTR_MESSAGING_CONSUMER_GROUP = "messaging.consumer.group.name";

    /** Number of messages in a batch. */
    public static final String ATTR_MESSAGING_BATCH_MESSAGE_COUNT = "messaging.batch.message_count";

    /** Messaging operation type (e.g., {@code "send"}, {@code "receive"}). */
    public static final String ATTR_MESSAGING_OPERATION_TYPE = "messaging.operation.type";

    /** Messaging operation name (e.g., {@code "PRODUCE"}, {@code "FETCH"}). */
    public static final String ATTR_MESSAGING_OPERATION_NAME = "messaging.operation.name";

    /** Messaging client id. */
    public static final String ATTR_MESSAGING_CLIENT_ID = "messaging.client.id";

    // ---- Constant attribute values ----

    /** The {@code messaging.system} value for all Gravitee Kafka spans. */
    public static final String MESSAGING_SYSTEM_KAFKA = "kafka";

    // ---- Span name constants ----

    /** Span name for the connection root span. */
    public static final String SPAN_KAFKA_CONNECTION = "Kafka connection";

    /** Span name for the authentication span. */
    public static final String SPAN_AUTHENTICATION = "Authentication";

    /** Span name for the broker connect span. */
    public static final String SPAN_BROKER_CONNECT = "Broker connect";

    // ---- Authentication span attribute keys ----

    /** Authentication method used (e.g., {@code "SASL"}, {@code "PLAINTEXT"}). */
    public static final String ATTR_AUTH_METHOD = "gravitee.auth.method";

    /** SASL mechanism in use (e.g., {@code "PLAIN"}, {@code "SCRAM-SHA-256"}). */
    public static final String ATTR_AUTH_SASL_MECHANISM = "gravitee.auth.sasl.mechanism";

    /** Authenticated principal name. */
    public static final String ATTR_AUTH_PRINCIPAL = "gravitee.auth.principal";

    /** Name of the selected plan (human-readable). */
    public static final String ATTR_AUTH_PLAN = "gravitee.auth.plan";

    /** Security type of the selected plan. */
    public static final String ATTR_AUTH_SECURITY_TYPE = "gravitee.auth.security.type";

    // ---- Authentication method attribute values ----

    /** SASL authentication method value. */
    public static final String AUTH_METHOD_SASL = "SASL";

    /** Plaintext (no authentication) method value. */
    public static final String AUTH_METHOD_PLAINTEXT = "PLAINTEXT";

    // ---- Flow identifier values ----

    /** Flow id value for the plan-level flow. */
    public static final String FLOW_PLAN = "plan";

    /** Flow id value for the API-level flow. */
    public static final String FLOW_API = "api";

    /**
     * Only static members; never instantiated.
     */
    private KafkaTracingHelper() {
        // utility class
    }

    /**
     * Maps an {@link ExecutionPhase} to the Kafka-compatible label used in tracing attributes,
     * giving a readable name instead of the raw enum constant.
     */
    public static String kafkaPhaseLabel(final ExecutionPhase phase) {
        // This switch covers every ExecutionPhase and has no default. Adding an ExecutionPhase
        // constant breaks compilation here until a case is added. A null phase throws
        // NullPointerException.
        return switch (phase) {
            // These labels become values of ATTR_GRAVITEE_EXECUTION_PHASE. Changing them changes
            // what trace queries must match.
            case REQUEST -> "interact_request";
            case RESPONSE -> "interact_response";
            case MESSAGE_REQUEST -> "publish";
            case MESSAGE_RESPONSE -> "subscribe";
            case ENTRYPOINT_CONNECT -> "entrypoint_connect";
        };
    }

    /**
     * Maps an {@link ExecutionPhase} to a human-readable span name using
     * Gravitee vocabulary ("Publish"/"Subscribe" instead of generic "Message request"/"Message response").
     */
    public static String phaseSpanName(final ExecutionPhase phase) {
        // This must stay in step with kafkaPhaseLabel: the same phases, with a span name here and
        // an attribute label there.
        return switch (phase) {
            case REQUEST -> "Interact request";
            case RESPONSE -> "Interact response";
            // MESSAGE_REQUEST is named "Publish" and MESSAGE_RESPONSE "Subscribe", matching the
            // labels "publish" and "subscribe".
            case MESSAGE_REQUEST -> "Publish";
            case MESSAGE_RESPONSE -> "Subscribe";
            case ENTRYPOINT_CONNECT -> "Entrypoint connect";
        };
    }
}
