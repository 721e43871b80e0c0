// Stand-in for the gateway host's managed endpoint group.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ManagedEndpointGroup {

    private final EndpointGroup definition;
}
