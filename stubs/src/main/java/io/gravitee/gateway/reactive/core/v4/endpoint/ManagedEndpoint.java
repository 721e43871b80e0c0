// Stand-in for the gateway host's managed endpoint: an endpoint definition with its started connector.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ManagedEndpoint {

    private final Endpoint definition;
    private final ManagedEndpointGroup group;
    private final BaseEndpointConnector connector;
}
