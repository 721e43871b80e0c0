package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;
import com.mineza.reactor.nativekafka.reporter.MetricDimensionsKey;
import com.mineza.reactor.nativekafka.reporter.MetricName;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;

import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Operation counts and durations of one connection, handed to the reporter service under the connection's API,
 * plan and application, one tuple per Kafka operation.
 */
public class KafkaMetrology {

    private final KafkaReporterService reporterService;
    private final NativeApi api;
    private final KafkaConnectionContextInternal ctx;

    public KafkaMetrology(KafkaReporterService reporterService, NativeApi api, KafkaConnectionContextInternal ctx) {
        this.reporterService = reporterService;
        this.api = api;
        this.ctx = ctx;
    }

    public boolean isEnabled() {
        return reporterService != null && !(reporterService instanceof NoopKafkaReporterService);
    }

    public void reportUpstreamCountIncrement(ApiKeys apiKey, long count) {
        accumulate(apiKey, MetricName.UPSTREAM_COUNT_INCREMENT, count);
    }

    public void reportUpstreamDuration(ApiKeys apiKey, Duration duration) {
        accumulate(apiKey, MetricName.UPSTREAM_DURATIONS_NANOS, duration.toNanos());
    }

    public void reportEndpointUpstreamCountIncrement(ApiKeys apiKey, long count) {
        accumulate(apiKey, MetricName.ENDPOINT_UPSTREAM_COUNT_INCREMENT, count);
    }

    public void reportEndpointDuration(ApiKeys apiKey, Duration duration) {
        accumulate(apiKey, MetricName.ENDPOINT_DURATIONS_NANOS, duration.toNanos());
    }

    public void reportEndpointDownstreamCountIncrement(ApiKeys apiKey, long count) {
        accumulate(apiKey, MetricName.ENDPOINT_DOWNSTREAM_COUNT_INCREMENT, count);
    }

    public void reportDownstreamDuration(ApiKeys apiKey, Duration duration) {
        accumulate(apiKey, MetricName.DOWNSTREAM_DURATIONS_NANOS, duration.toNanos());
    }

    public void reportDownstreamCountIncrement(ApiKeys apiKey, long count) {
        accumulate(apiKey, MetricName.DOWNSTREAM_COUNT_INCREMENT, count);
    }

    private void accumulate(ApiKeys apiKey, MetricName metricName, long value) {
        if (!isEnabled()) {
            return;
        }
        reporterService.accumulate(
            MetricDimensionsKey.builder()
                .organizationId(api.getOrganizationId())
                .environmentId(api.getEnvironmentId())
                .apiId(api.getId())
                .planId(ctx.getAttribute("gravitee.attribute.plan"))
                .applicationId(ctx.getAttribute("gravitee.attribute.application"))
                .operation(apiKey.name())
                .build(),
            metricName,
            value
        );
    }
}
