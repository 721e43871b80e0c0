// Stand-in for the gateway host's endpoint manager of a deployed API.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import java.util.List;

public interface EndpointManager {
    /** The endpoints that are up. */
    List<ManagedEndpoint> all();

    /** The endpoint that is up and that the criteria name (an endpoint or a group), or null when none is there. */
    ManagedEndpoint next(EndpointCriteria criteria);
}
