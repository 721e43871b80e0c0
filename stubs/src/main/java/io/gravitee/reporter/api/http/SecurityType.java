// Stand-in for the gateway host's security type of a reported request.
package io.gravitee.reporter.api.http;

public enum SecurityType {
    OAUTH2,
    JWT,
    API_KEY,
}
