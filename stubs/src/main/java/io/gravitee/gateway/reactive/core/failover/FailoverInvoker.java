// Stand-in for the gateway host's failover invoker: retries the delegate, restoring the request state before each retry;
// the endpoint a failed call went to is down for -Dfailover.endpoint.down.ms (10 s).
package io.gravitee.gateway.reactive.core.failover;

import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.endpoint.ManagedEndpoint;
import io.gravitee.gateway.reactive.core.v4.invoker.HttpEndpointInvoker;
import io.reactivex.rxjava3.core.Completable;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Snapshots the endpoint attributes and pathInfo once, then runs the delegate with up to
 * getMaxRetries retries; each retry restores the snapshot, resets status to 200 and clears the
 * body, and each failure marks the endpoint the delegate recorded as down for DOWN_TIME. With max
 * retries 2, a request can reach the delegate three times.
 */
public class FailoverInvoker implements HttpInvoker {

    private static final String ENDPOINT = "gravitee.attribute.request.endpoint";
    private static final String ENDPOINT_OVERRIDE = "gravitee.attribute.request.endpoint.override";
    private static final Duration DOWN_TIME = Duration.ofMillis(Long.getLong("failover.endpoint.down.ms", 10_000));

    protected final HttpInvoker delegate;
    protected final Failover failoverConfiguration;
    protected final String apiId;
    protected final EndpointManager endpointManager;

    public FailoverInvoker(HttpInvoker delegate, Failover failoverConfiguration, String apiId, EndpointManager endpointManager) {
        this.delegate = delegate;
        this.failoverConfiguration = failoverConfiguration;
        this.apiId = apiId;
        this.endpointManager = endpointManager;
    }

    /** What a retry starts again from: the endpoint attributes and path the request had before its first attempt. */
    protected record RequestSnapshot(Object endpoint, Object endpointOverride, String pathInfo) {}

    @Override
    public String getId() {
        return "failover-invoker";
    }

    @Override
    public Completable invoke(HttpExecutionContext ctx) {
        AtomicReference<RequestSnapshot> snapshot = new AtomicReference<>();
        AtomicInteger attempts = new AtomicInteger();
        Completable attempt = Completable.defer(() -> {
            if (attempts.getAndIncrement() > 0) {
                restoreContextState(ctx, snapshot.get());
            }
            ctx.setInternalAttribute(HttpEndpointInvoker.ATTR_INTERNAL_ENDPOINT, null);
            return delegate.invoke(ctx).doOnError(error -> {
                ManagedEndpoint failed = ctx.getInternalAttribute(HttpEndpointInvoker.ATTR_INTERNAL_ENDPOINT);
                if (failed != null) {
                    failed.markDown(DOWN_TIME);
                }
            });
        });
        return captureRequestState(ctx, snapshot).andThen(attempt.retry(failoverConfiguration.getMaxRetries()));
    }

    protected Completable captureRequestState(HttpExecutionContext ctx, AtomicReference<RequestSnapshot> snapshotReference) {
        return Completable.fromRunnable(() ->
            snapshotReference.set(
                new RequestSnapshot(
                    ctx.getAttribute(ENDPOINT),
                    ctx.getAttribute(ENDPOINT_OVERRIDE),
                    ctx.request().pathInfo()
                )
            )
        );
    }

    protected void restoreContextState(HttpExecutionContext ctx, RequestSnapshot snapshot) {
        restore(ctx, ENDPOINT, snapshot.endpoint());
        restore(ctx, ENDPOINT_OVERRIDE, snapshot.endpointOverride());
        ctx.request().pathInfo(snapshot.pathInfo());
        ctx.response().status(200);
        ctx.response().body(null);
    }

    private static void restore(HttpExecutionContext ctx, String attribute, Object value) {
        if (value == null) {
            ctx.removeAttribute(attribute);
        } else {
            ctx.setAttribute(attribute, value);
        }
    }
}
