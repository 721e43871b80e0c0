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

    HttpHeaders headers();

    /** The path the request was accepted on: path() is contextPath() followed by pathInfo(). */
    String contextPath();

    MultiValueMap<String, String> parameters();

    String scheme();

    String host();

    /** The body, read again on each call, or an empty buffer. */
    Single<Buffer> bodyOrEmpty();

    /** Replaces the body with what the transformer makes of it. */
    Completable onBody(MaybeTransformer<Buffer, Buffer> transformer);
}
