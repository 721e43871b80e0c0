// Stand-in for the gateway host's pending upstream OAuth authorization: what the callback needs to finish it.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import java.time.Instant;
import java.util.List;

public record PendingAuth(
    String subject,
    String endpointGroupId,
    String authorizeUrl,
    String tokenUrl,
    String clientId,
    String clientSecret,
    List<String> scopes,
    String audience,
    Instant createdAt,
    String elicitationId
) {}
