// Stand-in for the gateway host's criteria to pick an endpoint.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import java.util.Set;

public record EndpointCriteria(String name, String type, Set<String> modes) {}
