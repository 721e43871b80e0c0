package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.reporter.api.Reportable;

import org.jspecify.annotations.NonNull;

/**
 * Domain-aware facade for the native-Kafka aggregated reporter pipeline.
 */
public interface KafkaReporterService {
    void startForApi(final NativeApi api);

    void stopForApi(final NativeApi api);

    /**
     * For counter metrics, size is an increment; for *_DURATIONS_NANOS, it is a single sample, as
     * OperationMetricsAccumulator treats it.
     */
    void accumulate(final @NonNull MetricDimensionsKey metricDimensionsKey, final @NonNull MetricName metricName, final long size);

    void reportEvent(final @NonNull Reportable reportable);

    /**
     * Whether alerting is enabled for this reporter. Defaults off.
     */
    default boolean isAlertingEnabled() {
        return false;
    }
}
