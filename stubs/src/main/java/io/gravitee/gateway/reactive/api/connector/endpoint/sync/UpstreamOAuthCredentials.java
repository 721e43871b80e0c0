// Stand-in for the gateway host's upstream OAuth credentials of one user.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import java.time.Instant;
import java.util.List;

public record UpstreamOAuthCredentials(String accessToken, String refreshToken, Instant expiresAt, List<String> scopes) {}
