// Stand-in for the gateway host's HTTP response held by an execution context.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import java.io.ByteArrayOutputStream;

/**
 * Chunks set here are read only when end is subscribed, which joins them into one buffer that
 * becomes the body; otherwise the response only holds values.
 */
public class DefaultHttpResponse implements HttpPlainResponse {

    private final HttpHeaders headers = new HttpHeaders();
    private int status = 200;
    private Buffer body;
    private Flowable<Buffer> chunks;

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

    @Override
    public void chunks(Flowable<Buffer> chunks) {
        this.chunks = chunks;
    }

    @Override
    public Completable end(HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            if (chunks == null) {
                return Completable.complete();
            }
            Flowable<Buffer> pending = chunks;
            chunks = null;
            return pending
                .collect(ByteArrayOutputStream::new, (out, chunk) -> out.writeBytes(chunk.getBytes()))
                .doOnSuccess(out -> body = Buffer.buffer(out.toByteArray()))
                .ignoreElement();
        });
    }
}
