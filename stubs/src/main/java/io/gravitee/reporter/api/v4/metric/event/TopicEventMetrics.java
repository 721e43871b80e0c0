// Stand-in for the gateway host's topic-level event metrics.
package io.gravitee.reporter.api.v4.metric.event;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class TopicEventMetrics extends BaseEventMetrics {

    private final String topic;
    private final Long upstreamPublishMessageBytesIncrement;
    private final Long upstreamPublishMessagesCountIncrement;
    private final Long downstreamPublishMessageBytesIncrement;
    private final Long downstreamPublishMessagesCountIncrement;
    private final Long upstreamSubscribeMessageBytesIncrement;
    private final Long upstreamSubscribeMessagesCountIncrement;
    private final Long downstreamSubscribeMessageBytesIncrement;
    private final Long downstreamSubscribeMessagesCountIncrement;
}
