// Stand-in for the gateway host's HTTP response of an execution context.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

public interface HttpPlainResponse {
    int status();

    HttpPlainResponse status(int status);

    HttpHeaders headers();

    Buffer body();

    void body(Buffer body);

    /** The body to send, as chunks read when the response ends. */
    void chunks(Flowable<Buffer> chunks);

    /** Ends the response: chunks set before become its body. */
    Completable end(HttpExecutionContext ctx);
}
