/*
 * Turns the lifecycle of one native Kafka client connection into Reporter Metrics documents for a
 * single v4 native API. The constructor reads the API's identifiers, entrypoint type and analytics
 * settings once, and every later document uses those stored values. Each public report method
 * first checks that reporter metrics are enabled and that its event is selected. It then uses
 * per-socket flags to drop repeats: a disconnect goes out only after the open was reported, and
 * only when neither a failure nor a terminal report came first. Errors are deduplicated through
 * the terminal or error flag. Every document starts from buildConnectionMetrics, gains status,
 * duration, failure side, diagnostic and request counts as needed, and is handed to the
 * KafkaReporterService; an exception while reporting is logged as a warning and not rethrown.
 */
package com.mineza.reactor.nativekafka.reporter;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.counters.ConnectionRequestCounters;
import com.mineza.reactor.nativekafka.context.utils.Causes;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.gravitee.definition.model.v4.listener.entrypoint.AbstractEntrypoint;
import io.gravitee.definition.model.v4.nativeapi.NativeAnalytics;
import io.gravitee.definition.model.v4.nativeapi.NativeConnectionEvent;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.http.SecurityType;
import io.gravitee.reporter.api.v4.metric.Diagnostic;
import io.gravitee.reporter.api.v4.metric.Metrics;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.slf4j.Logger;

/**
 * Builds and emits Reporter {@code Metrics} documents for native Kafka v4 APIs.
 * Broker API request counts are attached to the connection documents as additional metrics.
 */
public class KafkaConnectionMetricsReporter {

    /**
     * Used through ctx.withLogger(log) in the catch block of each report method.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(KafkaConnectionMetricsReporter.class);

    /**
     * Keys prefixed keyword_ are written with putAdditionalKeywordMetric and keys prefixed long_
     * with putAdditionalMetric.
     */
    static final String KEYWORD_NATIVE_KAFKA_CLIENT_ID = "keyword_native-kafka_client-id";

    static final String KEYWORD_NATIVE_KAFKA_CLIENT_SOFTWARE_NAME = "keyword_native-kafka_client-software-name";

    static final String KEYWORD_NATIVE_KAFKA_CLIENT_SOFTWARE_VERSION = "keyword_native-kafka_client-software-version";

    /** Connection open-to-close duration in milliseconds, attached to disconnect and error documents. */
    static final String LONG_NATIVE_KAFKA_CONNECTION_DURATION_MS = "long_native-kafka_connection-duration-ms";

    /**
     * Written only when the broker id internal attribute is non-null.
     */
    static final String KEYWORD_NATIVE_KAFKA_BROKER_ID = "keyword_native-kafka_broker-id";

    /**
     * Sum of every per-API-key count taken from the same snapshot as the prefixed keys.
     */
    static final String LONG_NATIVE_KAFKA_REQUEST_COUNT = "long_native-kafka_request-count";

    /**
     * Joined with an ApiKeys enum name, e.g. long_native-kafka_requests_PRODUCE, giving one key
     * per API key present in the snapshot.
     */
    static final String LONG_NATIVE_KAFKA_REQUESTS_PREFIX = "long_native-kafka_requests_";

    /**
     * Holds the upper-case NativeKafkaConnectionStatus name, e.g. CONNECTED.
     */
    static final String KEYWORD_NATIVE_KAFKA_CONNECTION_STATUS = "keyword_native-kafka_connection-status";

    static final String KEYWORD_NATIVE_KAFKA_FAILURE_SIDE = "keyword_native-kafka_failure-side";

    /**
     * Passed twice to the Diagnostic built in setErrorDiagnostic.
     */
    private static final String COMPONENT = "kafka-reactor";

    private final KafkaReporterService kafkaReporterService;

    private final String apiId;

    private final String apiName;

    private final String organizationId;

    private final String environmentId;

    /**
     * Type of the first entrypoint of the first KafkaListener, or null; see resolveEntrypointId.
     */
    private final String entrypointId;

    /**
     * Null when the API definition has no type.
     */
    private final String apiTypeLabel;

    /** Snapshot of whether reporter metrics are enabled, captured at construction; see {@link #reports}. */
    private final boolean metricsEnabled;

    /** Snapshot of the selected connection-level Kafka lifecycle events. */
    private final Set<NativeConnectionEvent> reportedEvents;

    /**
     * Index from plan id to security type, built once; KafkaClientCredential.resolve consults it
     * for every document.
     */
    private final Map<String, SecurityType> securityTypeByPlanId;

    /**
     * Identifiers, entrypoint type, API type label and analytics flags are read here once and kept
     * in final fields.
     */
    public KafkaConnectionMetricsReporter(final NativeApi api, final KafkaReporterService kafkaReporterService) {
        this.kafkaReporterService = kafkaReporterService;
        apiId = api.getId();
        apiName = api.getName();
        organizationId = api.getOrganizationId();
        environmentId = api.getEnvironmentId();
        entrypointId = resolveEntrypointId(api);
        apiTypeLabel = api.getDefinition().getType() != null ? api.getDefinition().getType().getLabel() : null;
        final NativeAnalytics analytics = api.getDefinition().getAnalytics();
        metricsEnabled = analytics != null && analytics.isReporterMetricsEnabled();
        // With no analytics settings this falls back to LEGACY_DEFAULTS, but metricsEnabled is
        // then false, so reports returns false for every event anyway.
        reportedEvents = analytics != null ? analytics.effectiveConnectionEvents() : NativeConnectionEvent.LEGACY_DEFAULTS;
        securityTypeByPlanId = KafkaClientCredential.indexSecurityTypes(api);
    }

    /** True only when reporter metrics are enabled (see {@link #metricsEnabled}) and the event is selected. */
    private boolean reports(final NativeConnectionEvent event) {
        return metricsEnabled && reportedEvents.contains(event);
    }

    /**
     * Stamps the CONNECTED document with the socket's connection timestamp, not the current time.
     */
    public void reportConnected(final KafkaConnectionContextInternal ctx, final KafkaServerSocket socket) {
        try {
            if (!reports(NativeConnectionEvent.CONNECTED)) {
                return;
            }
            final Metrics metrics = buildConnectionMetrics(
                ctx,
                socket,
                socket.connectionTimestamp(),
                NativeKafkaConnectionStatus.CONNECTED
            );
            addConnectionStatusKeyword(metrics, NativeKafkaConnectionStatus.CONNECTED);
            kafkaReporterService.reportEvent(metrics);
            // Reached only after reportEvent returns normally; if building or sending throws, the
            // flag stays unset and reportDisconnected later skips this socket.
            socket.markConnectionReported();
        } catch (final Exception e) {
            ctx
                .withLogger(log)
                .warn(
                    "Failed to report connection-open metrics for api {} from {}",
                    apiId,
                    socket.remoteAddress(),
                    e
                );
        }
    }

    public void reportDisconnected(final KafkaConnectionContextInternal ctx, final KafkaServerSocket socket) {
        try {
            if (!reports(NativeConnectionEvent.DISCONNECTED)) {
                return;
            }
            // A disconnect is reported only for sockets whose CONNECTED document was sent.
            if (!socket.isConnectionReported()) {
                return;
            }
            // A socket that ended in failure gets no DISCONNECTED document.
            if (socket.endedInFailure()) {
                return;
            }
            // Dedupe a late disconnect after a terminal error/internal-error.
            if (!socket.markTerminalReported()) {
                return;
            }
            // Duration example: opened at 1000 and closed at 4500 gives 3500 ms; a negative
            // difference is clamped to 0 in addConnectionDurationMetric.
            final long now = System.currentTimeMillis();
            final Metrics metrics = buildConnectionMetrics(ctx, socket, now, NativeKafkaConnectionStatus.DISCONNECTED);
            addConnectionDurationMetric(metrics, now - socket.connectionTimestamp());
            addConnectionStatusKeyword(metrics, NativeKafkaConnectionStatus.DISCONNECTED);
            // Request counts go on close and error documents but not on the open document.
            addRequestCountMetrics(metrics, ctx);
            kafkaReporterService.reportEvent(metrics);
        } catch (final Exception e) {
            ctx
                .withLogger(log)
                .warn(
                    "Failed to report connection-close metrics for api {} from {}",
                    apiId,
                    socket.remoteAddress(),
                    e
                );
        }
    }

    /**
     * Only this error entry lets the caller choose the failure side; session errors pass UNKNOWN
     * and internal errors pass INTERNAL.
     */
    public void reportConnectionError(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final Throwable error,
        final FailureSide side,
        final boolean terminal
    ) {
        emitError(ctx, socket, error, NativeKafkaConnectionStatus.CONNECTION_ERROR, side, terminal);
    }

    public void reportSessionError(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final Throwable error,
        final boolean terminal
    ) {
        emitError(ctx, socket, error, NativeKafkaConnectionStatus.SESSION_ERROR, FailureSide.UNKNOWN, terminal);
    }

    public void reportInternalError(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final Throwable error,
        final boolean terminal
    ) {
        emitError(ctx, socket, error, NativeKafkaConnectionStatus.INTERNAL_ERROR, FailureSide.INTERNAL, terminal);
    }

    /**
     * Emits an error document, deduplicated per socket through the terminal or error report flag.
     * Tags the connection with {@code kafka.connection.failed=true}.
     */
    private void emitError(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final Throwable error,
        final NativeKafkaConnectionStatus status,
        final FailureSide side,
        final boolean terminal
    ) {
        try {
            if (!reports(NativeConnectionEvent.ERROR)) {
                return;
            }
            // Terminal errors claim the same terminal flag that reportDisconnected claims, so
            // whichever claims it first is sent and the other is dropped; non-terminal errors are
            // deduplicated through the separate error flag.
            final boolean fresh = terminal ? socket.markTerminalReported() : socket.markErrorReported();
            if (!fresh) {
                return;
            }
            // Set once dedupe passes, so the attribute remains set even if building or sending the
            // document later throws.
            ctx.setInternalAttribute("kafka.connection.failed", Boolean.TRUE);
            final long now = System.currentTimeMillis();
            final Metrics metrics = buildConnectionMetrics(ctx, socket, now, status);
            addConnectionDurationMetric(metrics, now - socket.connectionTimestamp());
            addConnectionStatusKeyword(metrics, status);
            addFailureSideKeyword(metrics, side);
            setErrorDiagnostic(metrics, error);
            addRequestCountMetrics(metrics, ctx);
            kafkaReporterService.reportEvent(metrics);
        } catch (final Exception e) {
            ctx
                .withLogger(log)
                .warn(
                    "Failed to report connection-error metrics for api {} from {}",
                    apiId,
                    socket.remoteAddress(),
                    e
                );
        }
    }

    /**
     * Builds the body shared by every connection document: timestamp, a per-document id, the
     * context id as transaction id, socket addresses, API identifiers, plan and application
     * attributes, client credential and client keywords. Each call advances the socket's document
     * sequence through documentId.
     */
    private Metrics buildConnectionMetrics(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final long timestamp,
        final NativeKafkaConnectionStatus status
    ) {
        final Metrics metrics = Metrics.builder()
            .timestamp(timestamp)
            .requestId(documentId(ctx, socket, status))
            .transactionId(ctx.id())
            .remoteAddress(socket.remoteAddress())
            .localAddress(socket.localAddress())
            .host(socket.host())
            .build();
        metrics.setApiId(apiId);
        metrics.setApiName(apiName);
        metrics.setApiType(apiTypeLabel);
        metrics.setOrganizationId(organizationId);
        metrics.setEnvironmentId(environmentId);
        metrics.setEntrypointId(entrypointId);
        // The attributes are cast to String; a missing attribute leaves the field null.
        metrics.setPlanId((String) ctx.getAttribute("gravitee.attribute.plan"));
        metrics.setApplicationId((String) ctx.getAttribute("gravitee.attribute.application"));
        // Subscription id is taken from the user-id attribute.
        metrics.setSubscriptionId((String) ctx.getAttribute("gravitee.attribute.user-id"));

        // Applies the client credential resolved from the context and the plans' security types.
        KafkaClientCredential.resolve(ctx, securityTypeByPlanId).applyTo(metrics);

        // client-id is only added when present; software name/version fall back to "unknown".
        addClientIdKeyword(metrics, ctx);
        addClientInfoKeyword(
            metrics,
            ctx,
            KEYWORD_NATIVE_KAFKA_CLIENT_SOFTWARE_NAME,
            "kafka.connection.client-software-name"
        );
        addClientInfoKeyword(
            metrics,
            ctx,
            KEYWORD_NATIVE_KAFKA_CLIENT_SOFTWARE_VERSION,
            "kafka.connection.client-software-version"
        );
        addBrokerIdKeyword(metrics, ctx);
        return metrics;
    }

    private static void addClientIdKeyword(final Metrics metrics, final KafkaConnectionContextInternal ctx) {
        final String clientId = (String) ctx.getInternalAttribute("kafka.connection.client-id");
        if (clientId != null && !clientId.isBlank()) {
            metrics.putAdditionalKeywordMetric(KEYWORD_NATIVE_KAFKA_CLIENT_ID, clientId);
        }
    }

    private static void addClientInfoKeyword(
        final Metrics metrics,
        final KafkaConnectionContextInternal ctx,
        final String key,
        final String attribute
    ) {
        final String value = (String) ctx.getInternalAttribute(attribute);
        metrics.putAdditionalKeywordMetric(key, value != null && !value.isBlank() ? value : "unknown");
    }

    /**
     * The broker id may be any object and is turned into text with String.valueOf, so an Integer 3
     * becomes "3".
     */
    private static void addBrokerIdKeyword(final Metrics metrics, final KafkaConnectionContextInternal ctx) {
        final Object brokerId = ctx.getInternalAttribute("ATTR_KAFKA_BROKER_ID");
        if (brokerId != null) {
            metrics.putAdditionalKeywordMetric(KEYWORD_NATIVE_KAFKA_BROKER_ID, String.valueOf(brokerId));
        }
    }

    /**
     * Computes the total and the per-key values from a single snapshot, so the total always
     * matches their sum within one document. Example: {PRODUCE=5, FETCH=2} gives request-count 7,
     * requests_PRODUCE 5 and requests_FETCH 2.
     */
    private static void addRequestCountMetrics(final Metrics metrics, final KafkaConnectionContextInternal ctx) {
        final ConnectionRequestCounters counters = ctx.requestCounters();
        // Null or empty counters add no request keys, so a connection that made no requests
        // carries no request-count.
        if (counters == null || counters.isEmpty()) {
            return;
        }
        final Map<ApiKeys, Long> snapshot = counters.snapshot();
        final long total = snapshot.values().stream().mapToLong(Long::longValue).sum();
        metrics.putAdditionalMetric(LONG_NATIVE_KAFKA_REQUEST_COUNT, total);
        snapshot.forEach(
            (apiKey, count) -> metrics.putAdditionalMetric(LONG_NATIVE_KAFKA_REQUESTS_PREFIX + apiKey.name(), count)
        );
    }

    /**
     * Clamps a negative duration to 0, e.g. -12 ms is stored as 0.
     */
    private static void addConnectionDurationMetric(final Metrics metrics, final long durationMs) {
        metrics.putAdditionalMetric(LONG_NATIVE_KAFKA_CONNECTION_DURATION_MS, Math.max(0L, durationMs));
    }

    /**
     * Builds the Reporter document id: {@code <transactionId>:<seq>:<status>}. Every connection
     * document shares the transaction id; the per-socket sequence plus the status name makes it
     * unique across the connection's documents while keeping them correlated.
     */
    private static String documentId(
        final KafkaConnectionContextInternal ctx,
        final KafkaServerSocket socket,
        final NativeKafkaConnectionStatus status
    ) {
        // Example: context id abc, sequence 2 and SESSION_ERROR give abc:2:session_error;
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return ctx.id() + ":" + socket.nextDocumentSequence() + ":" + status.name().toLowerCase(Locale.ROOT);
    }

    private static void addConnectionStatusKeyword(final Metrics metrics, final NativeKafkaConnectionStatus status) {
        // Stores the upper-case enum name, unlike the lower-case form used in the document id.
        metrics.putAdditionalKeywordMetric(KEYWORD_NATIVE_KAFKA_CONNECTION_STATUS, status.name());
    }

    /**
     * Writes no keyword for a null or UNKNOWN side, so session-error documents never carry a
     * failure side.
     */
    private static void addFailureSideKeyword(final Metrics metrics, final FailureSide side) {
        if (side != null && side != FailureSide.UNKNOWN) {
            metrics.putAdditionalKeywordMetric(KEYWORD_NATIVE_KAFKA_FAILURE_SIDE, side.name());
        }
    }

    private static void setErrorDiagnostic(final Metrics metrics, final Throwable error) {
        // Errors.forException maps the throwable to a Kafka protocol error; exception types Kafka
        // does not recognise map to UNKNOWN_SERVER_ERROR.
        final String errorKey = Errors.forException(error).name();
        final String message = resolveErrorMessage(error);
        metrics.setErrorKey(errorKey);
        metrics.setErrorMessage(message);
        metrics.setFailure(new Diagnostic(errorKey, message, COMPONENT, COMPONENT));
    }

    /**
     * Uses the message of the throwable returned by Causes.mostSpecific and falls back to its
     * simple class name, e.g. an IOException with a null message yields "IOException".
     */
    private static String resolveErrorMessage(final Throwable error) {
        final Throwable cause = Causes.mostSpecific(error);
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    /**
     * Takes the first KafkaListener among the listeners and then the type of its first entrypoint;
     * no Kafka listener, a null entrypoint list or an empty one each give null.
     */
    private static String resolveEntrypointId(final NativeApi api) {
        return api
            .getDefinition()
            .getListeners()
            .stream()
            .filter(KafkaListener.class::isInstance)
            .map(KafkaListener.class::cast)
            .findFirst()
            .filter(l -> l.getEntrypoints() != null)
            .flatMap(l -> l.getEntrypoints().stream().findFirst())
            .map(AbstractEntrypoint::getType)
            .orElse(null);
    }
}
