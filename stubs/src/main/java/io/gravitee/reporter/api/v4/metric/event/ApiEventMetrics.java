// Stand-in for the gateway host's API-level event metrics.
package io.gravitee.reporter.api.v4.metric.event;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class ApiEventMetrics extends BaseEventMetrics {

    private final Long downstreamActiveConnections;
    private final Long upstreamActiveConnections;
    private final Long downstreamAuthenticationFailuresCountIncrement;
}
