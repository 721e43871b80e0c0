/*
 * Turns per-operation and per-topic measurements of one connection into increments handed to a
 * reporter service. Each public report method maps to one or two metric names and goes through an
 * accumulate overload. That overload builds the dimension key from the API, then the plan and
 * application attributes of the connection context, then either the operation or the topic.
 * Nothing is reported when the reporter service is null or a no-op one.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;
import com.mineza.reactor.nativekafka.reporter.MetricDimensionsKey;
import com.mineza.reactor.nativekafka.reporter.MetricName;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;

import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Operation counts and durations, and records and bytes produced and fetched, of one connection, handed to the
 * reporter service under the connection's API, plan and application, one tuple per Kafka operation and per topic.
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

    /**
     * Checked on every accumulate call, so with a null or no-op reporter each report method
     * returns without building any key.
     */
    public boolean isEnabled() {
        return reporterService != null && !(reporterService instanceof NoopKafkaReporterService);
    }

    public void reportUpstreamCountIncrement(ApiKeys apiKey, long count) {
        accumulate(apiKey, MetricName.UPSTREAM_COUNT_INCREMENT, count);
    }

    public void reportUpstreamDuration(ApiKeys apiKey, Duration duration) {
        // Durations are reported in nanoseconds: 3 ms becomes 3,000,000.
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

    /** Records produced to a topic, and their bytes, as they pass in the direction given. */
    public void reportPublish(Direction direction, String topic, long messages, long bytes) {
        // Any direction other than downstream, null included, counts as upstream.
        boolean downstream = direction == Direction.downstream;
        // Each call makes two increments, one for the record count and one for the bytes, both
        // keyed by topic.
        accumulate(topic, downstream ? MetricName.DOWNSTREAM_PUBLISH_MESSAGES_COUNT_INCREMENT : MetricName.UPSTREAM_PUBLISH_MESSAGES_COUNT_INCREMENT, messages);
        accumulate(topic, downstream ? MetricName.DOWNSTREAM_PUBLISH_MESSAGE_BYTES_INCREMENT : MetricName.UPSTREAM_PUBLISH_MESSAGE_BYTES_INCREMENT, bytes);
    }

    /** Records fetched from a topic, and their bytes, as they pass in the direction given. */
    public void reportSubscribe(Direction direction, String topic, long messages, long bytes) {
        boolean downstream = direction == Direction.downstream;
        // Uses the same direction split as reportPublish, under the subscribe metric names.
        accumulate(topic, downstream ? MetricName.DOWNSTREAM_SUBSCRIBE_MESSAGES_COUNT_INCREMENT : MetricName.UPSTREAM_SUBSCRIBE_MESSAGES_COUNT_INCREMENT, messages);
        accumulate(topic, downstream ? MetricName.DOWNSTREAM_SUBSCRIBE_MESSAGE_BYTES_INCREMENT : MetricName.UPSTREAM_SUBSCRIBE_MESSAGE_BYTES_INCREMENT, bytes);
    }

    /**
     * Keys by operation name; for example, ApiKeys.FETCH gives "FETCH". No topic is set.
     */
    private void accumulate(ApiKeys apiKey, MetricName metricName, long value) {
        if (isEnabled()) {
            reporterService.accumulate(dimensions().operation(apiKey.name()).build(), metricName, value);
        }
    }

    /**
     * Keys by topic with no operation, so topic figures are not split by Kafka request type.
     */
    private void accumulate(String topic, MetricName metricName, long value) {
        if (isEnabled()) {
            reporterService.accumulate(dimensions().topic(topic).build(), metricName, value);
        }
    }

    /**
     * A new builder is made per call. Plan and application are read from the connection attributes
     * at that moment, so a report made before these attributes are set carries whatever the
     * context held then.
     */
    private MetricDimensionsKey.MetricDimensionsKeyBuilder dimensions() {
        return MetricDimensionsKey.builder()
            .organizationId(api.getOrganizationId())
            .environmentId(api.getEnvironmentId())
            .apiId(api.getId())
            .planId(ctx.getAttribute("gravitee.attribute.plan"))
            .applicationId(ctx.getAttribute("gravitee.attribute.application"));
    }
}
