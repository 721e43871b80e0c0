// Stand-in for the gateway host's event metrics document: the dimensions every event metric carries.
package io.gravitee.reporter.api.v4.metric.event;

import io.gravitee.reporter.api.Reportable;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public abstract class BaseEventMetrics implements Reportable {

    private final String organizationId;
    private final String environmentId;
    private final String apiId;
    private final String planId;
    private final String applicationId;
    private final long timestamp;
    private final String gatewayId;
}
