/*
 * Implements KafkaReporterService with empty bodies: lifecycle calls, accumulated sizes and events
 * are discarded, and isAlertingEnabled keeps its default of false.
 */
package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.reporter.api.Reportable;

import org.jspecify.annotations.NonNull;

public class NoopKafkaReporterService implements KafkaReporterService {

    @Override
    public void startForApi(final NativeApi api) {}

    @Override
    public void stopForApi(final NativeApi api) {}

    @Override
    public void accumulate(final @NonNull MetricDimensionsKey metricDimensionsKey, final @NonNull MetricName metricName, final long size) {}

    @Override
    public void reportEvent(final @NonNull Reportable reportable) {}
}
