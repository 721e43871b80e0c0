package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.interceptor.AbstractFrameInterceptor;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;
import org.slf4j.Logger;

/**
 * Each phase runs as its own instance, and the four share timestamps through internal attributes
 * of the execution context. Every phase after START reads the marker written by the phase before
 * it, so the order START, BEFORE_ENDPOINT, AFTER_ENDPOINT, END must be kept.
 */
public class OperationMetricsFrameInterceptor extends AbstractFrameInterceptor {

    private static final Logger log = NodeLoggerFactory.getLogger(OperationMetricsFrameInterceptor.class);

    private final PHASE phase;

    /**
     * These keys are how the phases pass timestamps to each other. Renaming one on the writing
     * side alone silently turns the next phase's duration into a warning.
     */
    private static final String DURATION_METRIC_START_TIME = "DURATION_METRIC_START_TIME";
    private static final String DURATION_METRIC_BEFORE_ENDPOINT_TIME = "DURATION_METRIC_BEFORE_ENDPOINT_TIME";
    private static final String DURATION_METRIC_AFTER_ENDPOINT_TIME = "DURATION_METRIC_AFTER_ENDPOINT_TIME";

    /**
     * Creates an operation-metrics interceptor for one phase of a frame's lifecycle through the gateway.
     *
     * <p>The phase controls which durations are measured and reported:</p>
     * <ul>
     *   <li>{@link PHASE#START} &mdash; marks when the request frame is received from the client and reports
     *       the upstream (client &rarr; gateway) count.</li>
     *   <li>{@link PHASE#BEFORE_ENDPOINT} &mdash; reports the time spent from request reception until the
     *       frame is about to be forwarded to the backend endpoint (upstream duration).</li>
     *   <li>{@link PHASE#AFTER_ENDPOINT} &mdash; reports the time spent while talking to the backend
     *       (endpoint duration: request forwarding + response reception).</li>
     *   <li>{@link PHASE#END} &mdash; reports the time taken to reply to the client (downstream duration).</li>
     * </ul>
     *
     * @param phase the measurement point this interceptor is bound to.
     */
    public OperationMetricsFrameInterceptor(PHASE phase) {
        this.phase = phase;
    }

    /**
     * Records timing and count metrics for the current phase of the Kafka request/response lifecycle.
     *
     * <p>Durations are reported to both the Micrometer and the Metrology reporters, counts to the Metrology
     * reporter only, keyed by the API key of the Kafka request:</p>
     * <ul>
     *   <li>{@link PHASE#START}: stores the current nano-time as the start of the upstream phase,
     *       increments the upstream count and records the request in the request counters.</li>
     *   <li>{@link PHASE#BEFORE_ENDPOINT}: computes the upstream duration (start &rarr; now), stores the
     *       current time as the start of the endpoint phase, and increments the endpoint upstream count.</li>
     *   <li>{@link PHASE#AFTER_ENDPOINT}: computes the endpoint duration (before-endpoint &rarr; now),
     *       stores the current time as the start of the downstream phase, and increments the count of
     *       responses returned from the endpoint.</li>
     *   <li>{@link PHASE#END}: computes the downstream duration (after-endpoint &rarr; now) and increments
     *       the downstream (reply to client) count.</li>
     * </ul>
     *
     * <p>If the required start time is missing from the execution context, the duration is skipped and a
     * warning is logged.</p>
     *
     * @param executionContext the internal Kafka execution context holding attributes and metrics.
     * @param frame the Kafka frame currently being intercepted.
     */
    @Override
    protected void doOnIntercept(KafkaExecutionContextInternal executionContext, KafkaFrame frame) {
        // Read once, so the duration ending here and the marker starting the next phase share one
        // instant and the phase durations add up without gaps. Example: START at 1000 ns and
        // BEFORE_ENDPOINT at 1500 ns give an upstream duration of 500 ns, and the endpoint
        // duration is then measured from 1500.
        final long now = System.nanoTime();

        ApiKeys apiKey = executionContext.request().headerDelegate().apiKey();

        switch (phase) {
            case START -> {
                executionContext.putInternalAttribute(DURATION_METRIC_START_TIME, now);
                executionContext.metrology().reportUpstreamCountIncrement(apiKey, 1L);
                executionContext.requestCounters().record(apiKey);
            }
            case BEFORE_ENDPOINT -> {
                // Markers are stored as autoboxed longs, which is why this cast to Long holds.
                final Long startTime = (Long) executionContext.getInternalAttribute(DURATION_METRIC_START_TIME);
                if (startTime != null) {
                    var upstreamDuration = Duration.ofNanos(now - startTime);
                    executionContext.micrometer().reportUpstreamDuration(apiKey, upstreamDuration);
                    executionContext.metrology().reportUpstreamDuration(apiKey, upstreamDuration);
                    // The endpoint marker is written only when the upstream duration was computed.
                    // A missing start time therefore also leaves AFTER_ENDPOINT without its
                    // marker, and that phase warns as well.
                    executionContext.putInternalAttribute(DURATION_METRIC_BEFORE_ENDPOINT_TIME, now);
                } else {
                    logFailedEvaluation(executionContext, DURATION_METRIC_START_TIME);
                }

                // Counts are reported even when the duration was skipped, so counts and durations
                // may not match.
                executionContext.metrology().reportEndpointUpstreamCountIncrement(apiKey, 1L);
            }
            case AFTER_ENDPOINT -> {
                final Long beforeEndpointTime = (Long) executionContext.getInternalAttribute(DURATION_METRIC_BEFORE_ENDPOINT_TIME);
                if (beforeEndpointTime != null) {
                    var endpointDuration = Duration.ofNanos(now - beforeEndpointTime);
                    executionContext.micrometer().reportEndpointDuration(apiKey, endpointDuration);
                    executionContext.metrology().reportEndpointDuration(apiKey, endpointDuration);
                    executionContext.putInternalAttribute(DURATION_METRIC_AFTER_ENDPOINT_TIME, now);
                } else {
                    logFailedEvaluation(executionContext, DURATION_METRIC_BEFORE_ENDPOINT_TIME);
                }

                executionContext.metrology().reportEndpointDownstreamCountIncrement(apiKey, 1L);
            }
            case END -> {
                final Long afterEndpointTime = (Long) executionContext.getInternalAttribute(DURATION_METRIC_AFTER_ENDPOINT_TIME);
                if (afterEndpointTime != null) {
                    var downstreamDuration = Duration.ofNanos(now - afterEndpointTime);
                    executionContext.micrometer().reportDownstreamDuration(apiKey, downstreamDuration);
                    executionContext.metrology().reportDownstreamDuration(apiKey, downstreamDuration);
                } else {
                    // Only warn when the endpoint phase started: without it, no after-endpoint time is expected.
                    if (executionContext.getInternalAttribute(DURATION_METRIC_BEFORE_ENDPOINT_TIME) != null) {
                        logFailedEvaluation(executionContext, DURATION_METRIC_AFTER_ENDPOINT_TIME);
                    }
                }
                // Counted whether or not the endpoint phase ran.
                executionContext.metrology().reportDownstreamCountIncrement(apiKey, 1L);
            }
        }
    }

    /**
     * Indicates whether this interceptor should be applied (or not) to the current frame.
     *
     * <p>Metrics are only collected when at least one of the Micrometer or Metrology reporters is
     * available and enabled. Requests issued from the gateway itself (clientId {@code kafka_gateway}) are excluded.</p>
     *
     * @param executionContext the internal Kafka execution context to inspect.
     * @return {@code true} when the request is not from the gateway and at least one metrics reporter is active,
     *     {@code false} otherwise.
     */
    @Override
    protected boolean appliesTo(KafkaExecutionContextInternal executionContext) {
        // The constant comes first in equals so that a null clientId does not throw. Each reporter
        // is null-checked before isEnabled is called.
        return (!"kafka_gateway".equals(executionContext.request().headerDelegate().clientId())) &&
            (((executionContext.micrometer() != null && executionContext.micrometer().isEnabled())) ||
                (executionContext.metrology() != null && executionContext.metrology().isEnabled()));
    }

    /**
     * Declared in lifecycle order; each constant reads the marker of the constant before it.
     */
    public enum PHASE {
        START,
        BEFORE_ENDPOINT,
        AFTER_ENDPOINT,
        END,
    }

    /**
     * Logs a warning when a metric cannot be computed because a required time marker is missing.
     *
     * @param executionContext the Kafka execution context used to build the scoped logger.
     * @param nullAttribute the name of the attribute that was expected to hold a timestamp.
     */
    private void logFailedEvaluation(KafkaExecutionContextInternal executionContext, String nullAttribute) {
        executionContext.withLogger(log).warn("Failed to evaluate duration: {} is null", nullAttribute);
    }
}
