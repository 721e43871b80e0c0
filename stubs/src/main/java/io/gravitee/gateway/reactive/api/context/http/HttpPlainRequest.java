// Stand-in for the gateway host's HTTP request of an execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.http.HttpHeaders;

public interface HttpPlainRequest {
    String method();

    String path();

    String pathInfo();

    HttpHeaders headers();
}
