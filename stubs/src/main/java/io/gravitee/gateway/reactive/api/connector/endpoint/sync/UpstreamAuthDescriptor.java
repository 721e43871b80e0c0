// Stand-in for the gateway host's description of how an MCP endpoint authenticates to its upstream server.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import java.util.List;

public record UpstreamAuthDescriptor(
    Mode mode,
    String token,
    String apiKey,
    String apiKeyHeader,
    String username,
    String password,
    String authorizeUrl,
    String tokenUrl,
    String clientId,
    String clientSecret,
    List<String> scopes,
    String audience
) {
    public static final String DEFAULT_API_KEY_HEADER = "X-API-Key";

    public enum Mode {
        NONE,
        PASSTHROUGH,
        BEARER,
        API_KEY,
        BASIC,
        ELICITATION_OAUTH,
    }

    public boolean isPassthrough() {
        return mode == Mode.PASSTHROUGH;
    }

    public boolean isBearer() {
        return mode == Mode.BEARER;
    }

    public boolean isApiKey() {
        return mode == Mode.API_KEY;
    }

    public boolean isBasic() {
        return mode == Mode.BASIC;
    }

    public boolean isElicitationOAuth() {
        return mode == Mode.ELICITATION_OAUTH;
    }

    /** The configured API key header, or the default one when none is set. */
    public String effectiveApiKeyHeader() {
        return apiKeyHeader == null || apiKeyHeader.isBlank() ? DEFAULT_API_KEY_HEADER : apiKeyHeader;
    }
}
