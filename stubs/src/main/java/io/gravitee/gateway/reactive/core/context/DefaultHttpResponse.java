// Stand-in for the gateway host's HTTP response held by an execution context.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;

public class DefaultHttpResponse implements HttpPlainResponse {

    private final HttpHeaders headers = new HttpHeaders();
    private int status = 200;
    private Buffer body;

    @Override
    public int status() {
        return status;
    }

    @Override
    public HttpPlainResponse status(int status) {
        this.status = status;
        return this;
    }

    @Override
    public HttpHeaders headers() {
        return headers;
    }

    @Override
    public Buffer body() {
        return body;
    }

    @Override
    public void body(Buffer body) {
        this.body = body;
    }
}
