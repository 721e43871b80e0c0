// Stand-in for the gateway host's v4 failover settings.
package io.gravitee.definition.model.v4.failover;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Failover {

    private boolean enabled;
    private int maxRetries = 2;
    private boolean forceNextEndpointOnFailure;
}
