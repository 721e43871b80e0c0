/*
 * Collects counters and duration samples for one operation's dimensions key and turns them into an
 * OperationEventMetrics document. Count metrics are summed into integer counters in a concurrent
 * map, while the three duration metrics are queued as raw nanosecond samples. toReportable and
 * drainAlertOnlyCounters both remove what they read, so each counter and sample is reported at
 * most once. A counter left unset, or an empty queue, yields null in the document.
 */
package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.metric.event.OperationEventMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;

public class OperationMetricsAccumulator extends MetricsAccumulator {

    /**
     * Entries are removed on read, so a missing key means nothing has been accumulated since the
     * last drain.
     */
    private final Map<MetricName, AtomicInteger> metrics = new ConcurrentHashMap<>();

    /**
     * Queues let writers keep adding samples while a reader drains them.
     */
    private final LinkedBlockingQueue<Long> requestDurations = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Long> responseDurations = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Long> endpointDurations = new LinkedBlockingQueue<>();

    public OperationMetricsAccumulator(MetricDimensionsKey key) {
        super(key);
    }

    @Override
    public boolean hasPendingCounters() {
        // Also true when only policy rejection counters are pending, since those share the metrics
        // map.
        return (
            !metrics.isEmpty() ||
            !requestDurations.isEmpty() ||
            !responseDurations.isEmpty() ||
            !endpointDurations.isEmpty()
        );
    }

    @Override
    public void accumulate(@NonNull MetricName metricName, long size) {
        switch (metricName) {
            // Upstream samples feed the request average and downstream samples feed the response
            // average.
            case UPSTREAM_DURATIONS_NANOS -> requestDurations.add(size);
            case ENDPOINT_DURATIONS_NANOS -> endpointDurations.add(size);
            case DOWNSTREAM_DURATIONS_NANOS -> responseDurations.add(size);
            // compute on ConcurrentHashMap runs atomically per key, so concurrent additions to the
            // same name are not lost.
            default -> metrics.compute(metricName, (k, v) -> {
                final AtomicInteger counter = v == null ? new AtomicInteger() : v;
                counter.addAndGet((int) size);
                return counter;
            });
        }
    }

    @Override
    public Reportable toReportable(final long timestamp, final String gatewayId) {
        OperationEventMetrics.OperationEventMetricsBuilder<?, ?> builder = OperationEventMetrics.builder();
        // Copies organization, environment, API, plan and application from the dimensions key
        // before the operation fields are set.
        baseMetricsConfig.accept(builder);
        return builder
            .operation(getDimensionsKey().operation())
            .timestamp(timestamp)
            .gatewayId(gatewayId)
            .upstreamCountIncrement(resolveMetric(MetricName.UPSTREAM_COUNT_INCREMENT))
            .downstreamCountIncrement(resolveMetric(MetricName.DOWNSTREAM_COUNT_INCREMENT))
            .endpointUpstreamCountIncrement(resolveMetric(MetricName.ENDPOINT_UPSTREAM_COUNT_INCREMENT))
            .endpointDownstreamCountIncrement(resolveMetric(MetricName.ENDPOINT_DOWNSTREAM_COUNT_INCREMENT))
            .upstreamDurationsNanos(getAverageRequestDuration())
            .endpointDurationsNanos(getAverageEndpointDuration())
            .downstreamDurationsNanos(getAverageResponseDuration())
            .build();
    }

    /**
     * Each average getter drains its queue, so a second call with no new samples returns null.
     */
    public Long getAverageRequestDuration() {
        return getAverageDuration(requestDurations);
    }

    public Long getAverageResponseDuration() {
        return getAverageDuration(responseDurations);
    }

    public Long getAverageEndpointDuration() {
        return getAverageDuration(endpointDurations);
    }

    /**
     * Reads and removes the two policy rejection counters, e.g. 3 rejections give
     * {kafka.rejections.count=3}; an absent counter adds no key.
     */
    @Override
    public Map<String, Long> drainAlertOnlyCounters() {
        final Map<String, Long> drained = new HashMap<>(2);
        final Integer rejections = resolveMetric(MetricName.POLICY_REJECTIONS_COUNT_INCREMENT);
        if (rejections != null) {
            drained.put("kafka.rejections.count", rejections.longValue());
        }
        final Integer byPolicy = resolveMetric(MetricName.POLICY_REJECTIONS_BY_POLICY_COUNT_INCREMENT);
        if (byPolicy != null) {
            drained.put("kafka.rejections.by_policy.count", byPolicy.longValue());
        }
        return drained;
    }

    /**
     * Removes the counter while reading it and returns null when nothing was accumulated since the
     * last removal.
     */
    private Integer resolveMetric(MetricName metricName) {
        return Optional
            .ofNullable(metrics.remove(metricName))
            .map(AtomicInteger::get)
            .orElse(null);
    }

    /**
     * Drains all queued samples and returns their mean rounded to the nearest long, e.g. 100 and
     * 201 average 150.5 and round to 151; an empty queue gives null.
     */
    private Long getAverageDuration(LinkedBlockingQueue<Long> durations) {
        List<Long> samples = new ArrayList<>();
        durations.drainTo(samples);
        OptionalDouble average = samples.stream().mapToLong(Long::longValue).average();
        return average.isPresent() ? Long.valueOf(Math.round(average.getAsDouble())) : null;
    }
}
