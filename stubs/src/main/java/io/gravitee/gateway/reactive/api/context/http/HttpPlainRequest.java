// Stand-in for the gateway host's HTTP request of an execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Single;
import org.springframework.util.MultiValueMap;

public interface HttpPlainRequest {
    String method();

    String path();

    String pathInfo();

    /** Changes the path the endpoint is called on, relative to its target. */
    HttpPlainRequest pathInfo(String pathInfo);

    /** The path the request was accepted on: path() is contextPath() followed by the original pathInfo(). */
    String contextPath();

    MultiValueMap<String, String> parameters();

    String scheme();

    String host();

    HttpHeaders headers();

    /** The body, read again on each call, or an empty buffer. */
    Single<Buffer> bodyOrEmpty();

    /** Replaces the body with what the transformer makes of it. */
    Completable onBody(MaybeTransformer<Buffer, Buffer> transformer);
}
