// Stand-in for the gateway host's HTTP request held by an execution context.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.reactivex.rxjava3.core.Single;
import java.util.Objects;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class DefaultHttpRequest implements HttpPlainRequest {

    private final String method;
    private final String path;
    private String pathInfo;
    private final HttpHeaders headers;
    private final Buffer body;

    public DefaultHttpRequest(String method, String path, String pathInfo, HttpHeaders headers, Buffer body) {
        this.method = method;
        this.path = path;
        this.pathInfo = pathInfo;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public DefaultHttpRequest pathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
        return this;
    }

    @Override
    public Single<Buffer> bodyOrEmpty() {
        return Single.just(Objects.requireNonNullElseGet(body, () -> Buffer.buffer(new byte[0])));
    }
}
