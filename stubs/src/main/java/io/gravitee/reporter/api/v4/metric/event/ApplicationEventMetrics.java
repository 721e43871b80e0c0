// Stand-in for the gateway host's application-level event metrics.
package io.gravitee.reporter.api.v4.metric.event;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class ApplicationEventMetrics extends BaseEventMetrics {

    private final Long downstreamAuthenticatedConnections;
    private final Long upstreamAuthenticatedConnections;
    private final Long downstreamAuthenticationSuccessesCountIncrement;
    private final Long upstreamAuthenticationSuccessesCountIncrement;
    private final Long upstreamAuthenticationFailuresCountIncrement;
}
