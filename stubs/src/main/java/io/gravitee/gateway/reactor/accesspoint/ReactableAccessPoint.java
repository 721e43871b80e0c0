// Stand-in for the gateway host's access point of an environment: a host the environment is served on.
package io.gravitee.gateway.reactor.accesspoint;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ReactableAccessPoint {

    private final String id;
    private final String environmentId;
    private final String host;
}
