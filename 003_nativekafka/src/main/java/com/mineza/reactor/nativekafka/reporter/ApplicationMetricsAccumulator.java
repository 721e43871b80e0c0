/*
 * Builds the application-level event metrics report for one dimensions key.
 * Authenticated-connection gauges are reported as running totals, and authentication success and
 * failure counts are reported as amounts since the previous report.
 */
package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.metric.event.ApplicationEventMetrics;

public class ApplicationMetricsAccumulator extends BaseCounterMetricsAccumulator {

    public ApplicationMetricsAccumulator(MetricDimensionsKey dimensionsKey) {
        super(dimensionsKey);
    }

    @Override
    public Reportable toReportable(long timestamp, String gatewayId) {
        var builder = ApplicationEventMetrics.builder();
        baseMetricsConfig.accept(builder);
        // The three authentication counts are zeroed as they are read. After 2 upstream successes,
        // this report carries 2 and the next carries 0. A metric never accumulated stays null in
        // the report instead of 0.
        return builder
            .timestamp(timestamp)
            .gatewayId(gatewayId)
            .downstreamAuthenticatedConnections(resolveMetric(MetricName.DOWNSTREAM_AUTHENTICATED_CONNECTIONS))
            .upstreamAuthenticatedConnections(resolveMetric(MetricName.UPSTREAM_AUTHENTICATED_CONNECTIONS))
            .downstreamAuthenticationSuccessesCountIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_AUTHENTICATION_SUCCESSES_COUNT_INCREMENT))
            .upstreamAuthenticationSuccessesCountIncrement(resolveIncrementMetric(MetricName.UPSTREAM_AUTHENTICATION_SUCCESSES_COUNT_INCREMENT))
            .upstreamAuthenticationFailuresCountIncrement(resolveIncrementMetric(MetricName.UPSTREAM_AUTHENTICATION_ERRORS_COUNT_INCREMENT))
            .build();
    }
}
