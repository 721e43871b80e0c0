// Stand-in for the gateway host's HTTP request held by an execution context.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Single;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * contextPath is fixed at construction as path minus a trailing pathInfo (path /api/items,
 * pathInfo /items gives /api) and is not updated by pathInfo(String); onBody replaces the body or
 * clears it.
 */
@Getter
@Accessors(fluent = true)
public class DefaultHttpRequest implements HttpPlainRequest {

    private final String method;
    private final String path;
    private final String contextPath;
    private String pathInfo;
    private final HttpHeaders headers;
    private Buffer body;
    private final MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();

    @Setter
    private String scheme = "http";

    @Setter
    private String host;

    public DefaultHttpRequest(String method, String path, String pathInfo, HttpHeaders headers, Buffer body) {
        this.method = method;
        this.path = path;
        this.pathInfo = pathInfo;
        this.contextPath = pathInfo != null && path.endsWith(pathInfo) ? path.substring(0, path.length() - pathInfo.length()) : path;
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
        return Single.fromCallable(() -> body != null ? body : Buffer.buffer(""));
    }

    /** An empty result leaves the request with no body. */
    @Override
    public Completable onBody(MaybeTransformer<Buffer, Buffer> transformer) {
        return Maybe.defer(() -> body != null ? Maybe.just(body) : Maybe.<Buffer>empty())
            .compose(transformer)
            .doOnSuccess(transformed -> body = transformed)
            .doOnComplete(() -> body = null)
            .ignoreElement();
    }
}
