// Stand-in for the gateway host's HTTP request of an execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Single;

public interface HttpPlainRequest {
    String method();

    String path();

    String pathInfo();

    /** Changes the path the endpoint is called on, relative to its target. */
    HttpPlainRequest pathInfo(String pathInfo);

    HttpHeaders headers();

    /** The request body, an empty buffer when there is none. */
    Single<Buffer> bodyOrEmpty();
}
