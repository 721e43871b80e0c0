// Stand-in for the gateway host's operation-level event metrics (counts and average durations per Kafka operation).
package io.gravitee.reporter.api.v4.metric.event;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class OperationEventMetrics extends BaseEventMetrics {

    private final String operation;
    private final Integer upstreamCountIncrement;
    private final Integer downstreamCountIncrement;
    private final Integer endpointUpstreamCountIncrement;
    private final Integer endpointDownstreamCountIncrement;
    private final Long upstreamDurationsNanos;
    private final Long endpointDurationsNanos;
    private final Long downstreamDurationsNanos;
}
