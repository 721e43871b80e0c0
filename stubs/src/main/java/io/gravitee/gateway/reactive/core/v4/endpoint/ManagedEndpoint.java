// Stand-in for the gateway host's managed endpoint: an endpoint definition with its started connector, down for a while after a failed call.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import java.time.Duration;
import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ManagedEndpoint {

    private final Endpoint definition;
    private final ManagedEndpointGroup group;
    private final BaseEndpointConnector connector;
    private volatile long downUntil;

    public void markDown(Duration duration) {
        downUntil = System.currentTimeMillis() + duration.toMillis();
    }

    public boolean isUp() {
        return System.currentTimeMillis() >= downUntil;
    }
}
