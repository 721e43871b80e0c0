// Stand-in for the gateway host's HTTP response of an execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;

public interface HttpPlainResponse {
    int status();

    HttpPlainResponse status(int status);

    HttpHeaders headers();

    Buffer body();

    void body(Buffer body);
}
