/*
 * Holds per-metric counters for one dimensions key, which subclasses turn into reports. Writers
 * call accumulate, and the reporting side reads gauges through resolveMetric or takes and zeroes
 * deltas through resolveIncrementMetric. All state is a concurrent map of atomic longs, so writers
 * and the reporter can run at once.
 */
package com.mineza.reactor.nativekafka.reporter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;

public abstract class BaseCounterMetricsAccumulator extends MetricsAccumulator {

    /**
     * Alert property keys for rejection counters.
     */
    public static final String ALERT_PROP_REJECTIONS_COUNT = "kafka.rejections.count";
    public static final String ALERT_PROP_REJECTIONS_BY_POLICY_COUNT = "kafka.rejections.by_policy.count";

    /**
     * Each metric's counter is created on first accumulate. A missing entry therefore means the
     * metric was never recorded, which is different from a counter at zero.
     */
    protected final Map<MetricName, AtomicLong> metrics = new ConcurrentHashMap<>();

    public BaseCounterMetricsAccumulator(MetricDimensionsKey dimensionsKey) {
        super(dimensionsKey);
    }

    @Override
    public void accumulate(@NonNull MetricName metricName, long size) {
        // computeIfAbsent plus addAndGet keeps concurrent first writes from losing updates. A
        // negative size lowers the counter.
        metrics.computeIfAbsent(metricName, k -> new AtomicLong()).addAndGet(size);
    }

    /**
     * Whether any counter holds a non-zero value.
     */
    @Override
    public boolean hasPendingCounters() {
        // Gauges count here too, so a key with one open connection stays pending even with no new
        // events.
        return metrics.values().stream().anyMatch(counter -> counter.get() != 0L);
    }

    protected Long resolveMetric(MetricName metricName) {
        // Reads without resetting. It returns null only when the metric was never accumulated.
        return Optional.ofNullable(metrics.get(metricName)).map(AtomicLong::get).orElse(null);
    }

    protected Long resolveIncrementMetric(MetricName metricName) {
        // getAndSet swaps in zero atomically, so an addition racing with the read lands either in
        // this value or in the next one and is never dropped.
        return Optional.ofNullable(metrics.get(metricName)).map(atomicLong -> atomicLong.getAndSet(0)).orElse(null);
    }
}
