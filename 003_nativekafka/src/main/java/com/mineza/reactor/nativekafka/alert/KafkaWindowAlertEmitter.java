package com.mineza.reactor.nativekafka.alert;

import com.mineza.reactor.nativekafka.reporter.MetricDimensionsKey;

import io.gravitee.reporter.api.Reportable;

import java.util.Map;

/**
 * Sends the metrics of each reported window to alerting, as the reporter service builds them.
 */
public interface KafkaWindowAlertEmitter {
    /** True when alerting is off: no window is sent. */
    boolean isDisabled();

    /**
     * @param extraCounters counters that feed alerting only, not the reported document
     * @param recreated     whether the window's tuple was evicted before and created again
     * @param now           the report time, in epoch millis
     */
    void emit(MetricDimensionsKey key, Reportable reportable, Map<String, Long> extraCounters, boolean recreated, long now);
}
