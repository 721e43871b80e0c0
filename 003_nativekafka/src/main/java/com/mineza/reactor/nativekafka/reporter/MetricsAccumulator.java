package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.metric.event.BaseEventMetrics;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

@Getter
public abstract class MetricsAccumulator {

    private final MetricDimensionsKey dimensionsKey;
    protected final Consumer<BaseEventMetrics.BaseEventMetricsBuilder<?, ?>> baseMetricsConfig;
    private final AtomicBoolean recreated = new AtomicBoolean();

    public void setRecreated(boolean value) {
        recreated.set(value);
    }

    public abstract boolean hasPendingCounters();

    /**
     * Reads and clears in one atomic step, so only one caller sees true per setRecreated(true).
     */
    public boolean consumeRecreated() {
        return recreated.getAndSet(false);
    }

    protected MetricsAccumulator(MetricDimensionsKey dimensionsKey) {
        this.dimensionsKey = dimensionsKey;
        // Stamps the dimension fields on any event builder; subclasses apply it before setting
        // their own fields.
        this.baseMetricsConfig =
            builder ->
                builder
                    .organizationId(dimensionsKey.organizationId())
                    .environmentId(dimensionsKey.environmentId())
                    .apiId(dimensionsKey.apiId())
                    .planId(dimensionsKey.planId())
                    .applicationId(dimensionsKey.applicationId());
    }

    public abstract void accumulate(@NonNull MetricName metricName, long size);

    public abstract Reportable toReportable(long timestamp, String gatewayId);

    /**
     * Counters that feed the alert heartbeat but are not part of the {@link Reportable} document,
     * such as policy rejection counts. Destructive: drains the counters so they are counted once.
     * Non-contributing accumulators return an empty map.
     */
    public Map<String, Long> drainAlertOnlyCounters() {
        return Map.of();
    }
}
