/*
 * Builds one TopicEventMetrics reportable from this topic's accumulated counters. The superclass's
 * shared configuration is applied to the builder first. The chain then adds the topic from the
 * dimensions key, the caller's timestamp and gateway id, and eight increments: bytes and message
 * count for upstream and downstream, each for publish and subscribe.
 */
package com.mineza.reactor.nativekafka.reporter;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.v4.metric.event.TopicEventMetrics;

public class TopicMetricsAccumulator extends BaseCounterMetricsAccumulator {

    /**
     * The dimensions key is held by the superclass and read back through getDimensionsKey() when
     * the topic name is needed.
     */
    public TopicMetricsAccumulator(MetricDimensionsKey dimensionsKey) {
        super(dimensionsKey);
    }

    @Override
    public Reportable toReportable(long timestamp, String gatewayId) {
        var builder = TopicEventMetrics.builder();
        // The base configuration goes into the same builder that the chain below continues, so
        // both sets of fields end up in a single TopicEventMetrics.
        super.baseMetricsConfig.accept(builder);

        return builder
            .topic(getDimensionsKey().topic())
            .timestamp(timestamp)
            .gatewayId(gatewayId)
            .upstreamPublishMessageBytesIncrement(resolveIncrementMetric(MetricName.UPSTREAM_PUBLISH_MESSAGE_BYTES_INCREMENT))
            .upstreamPublishMessagesCountIncrement(resolveIncrementMetric(MetricName.UPSTREAM_PUBLISH_MESSAGES_COUNT_INCREMENT))
            .downstreamPublishMessageBytesIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_PUBLISH_MESSAGE_BYTES_INCREMENT))
            .downstreamPublishMessagesCountIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_PUBLISH_MESSAGES_COUNT_INCREMENT))
            .upstreamSubscribeMessageBytesIncrement(resolveIncrementMetric(MetricName.UPSTREAM_SUBSCRIBE_MESSAGE_BYTES_INCREMENT))
            .upstreamSubscribeMessagesCountIncrement(resolveIncrementMetric(MetricName.UPSTREAM_SUBSCRIBE_MESSAGES_COUNT_INCREMENT))
            .downstreamSubscribeMessageBytesIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_SUBSCRIBE_MESSAGE_BYTES_INCREMENT))
            .downstreamSubscribeMessagesCountIncrement(resolveIncrementMetric(MetricName.DOWNSTREAM_SUBSCRIBE_MESSAGES_COUNT_INCREMENT))
            .build();
    }
}
