package com.mineza.reactor.nativekafka.tracing;

import io.gravitee.gateway.opentelemetry.TracingContext;

import java.util.EnumSet;
import java.util.Set;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Configuration holder for Kafka tracing behaviour.
 *
 * <p>The {@link TracingContext} controls whether tracing is enabled and at what verbosity level;
 * the {@code tracedApiKeys} set controls which API keys are traced when tracing is not verbose.
 */
public class KafkaTracingConfig {

    /**
     * Only isEnabled and shouldTraceApiKey are forced to false. isVerbose and tracingContext still
     * delegate to TracingContext.noop().
     */
    private static final KafkaTracingConfig NOOP = new KafkaTracingConfig(TracingContext.noop(), EnumSet.noneOf(ApiKeys.class)) {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean shouldTraceApiKey(final ApiKeys apiKey) {
            return false;
        }
    };

    private final TracingContext tracingContext;
    private final Set<ApiKeys> tracedApiKeys;

    /**
     * Creates a new tracing config.
     *
     * @param tracingContext the tracing context (enabled state + level)
     * @param tracedApiKeys  the set of API keys to trace at STANDARD level;
     *                       ignored when the tracing level is VERBOSE (all keys traced);
     *                       an empty set with STANDARD level also means all keys are traced
     */
    public KafkaTracingConfig(final TracingContext tracingContext, final Set<ApiKeys> tracedApiKeys) {
        this.tracingContext = tracingContext;
        // Null and empty sets are both normalised to an empty EnumSet, which means every key is
        // traced. A non-empty set is copied, so later changes to the caller's set have no effect.
        this.tracedApiKeys =
            (tracedApiKeys == null || tracedApiKeys.isEmpty())
                ? EnumSet.noneOf(ApiKeys.class)
                : EnumSet.copyOf(tracedApiKeys);
    }

    /** Returns {@code true} when tracing is active and a real tracer is expected. */
    public boolean isEnabled() {
        return tracingContext.isEnabled();
    }

    /** Returns {@code true} when verbose (policy/phase) spans should be created. */
    public boolean isVerbose() {
        return tracingContext.isVerbose();
    }

    /** Returns the underlying {@link TracingContext}. */
    public TracingContext tracingContext() {
        return tracingContext;
    }

    /**
     * Decides whether a request with the given API key should produce a per-request span.
     *
     * <p>At VERBOSE level all API keys are traced. At STANDARD level, only the configured keys
     * are traced; an empty configured set implies "trace all".
     */
    public boolean shouldTraceApiKey(final ApiKeys apiKey) {
        if (tracingContext.isVerbose()) {
            return true;
        }
        // For example, at STANDARD level the set {PRODUCE} traces PRODUCE requests only, while an
        // empty set traces every key.
        return tracedApiKeys.isEmpty() || tracedApiKeys.contains(apiKey);
    }

    /** Returns a no-op config that disables all tracing. */
    public static KafkaTracingConfig noop() {
        return NOOP;
    }
}
