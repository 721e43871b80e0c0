/*
 * Builds the API-level event metrics report for one dimensions key from its accumulated counters.
 * Connection gauges are reported as running totals, while authentication failures are reported as
 * a count since the previous report.
 */
package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.metric.event.ApiEventMetrics;

public class ApiMetricsAccumulator extends BaseCounterMetricsAccumulator {

    public ApiMetricsAccumulator(MetricDimensionsKey dimensionsKey) {
        super(dimensionsKey);
    }

    @Override
    public Reportable toReportable(long timestamp, String gatewayId) {
        var builder = ApiEventMetrics.builder();
        baseMetricsConfig.accept(builder);
        // Failures are read with resolveIncrementMetric, which zeroes them. With 3 failures
        // accumulated, this report carries 3 and the next carries 0 unless more arrive.
        return builder
            .timestamp(timestamp)
            .gatewayId(gatewayId)
            .downstreamActiveConnections(resolveMetric(MetricName.DOWNSTREAM_ACTIVE_CONNECTIONS))
            .upstreamActiveConnections(resolveMetric(MetricName.UPSTREAM_ACTIVE_CONNECTIONS))
            .downstreamAuthenticationFailuresCountIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_AUTHENTICATION_ERRORS_COUNT_INCREMENT))
            .build();
    }
}
