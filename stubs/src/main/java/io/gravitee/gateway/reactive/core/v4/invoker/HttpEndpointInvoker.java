// Stand-in for the gateway host's endpoint invoker: calls the connector of the endpoint the request's endpoint attribute names,
// recording it in the context for the failover invoker.
package io.gravitee.gateway.reactive.core.v4.invoker;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.invoker.HttpInvoker;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointCriteria;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.core.v4.endpoint.ManagedEndpoint;
import io.reactivex.rxjava3.core.Completable;

public class HttpEndpointInvoker implements HttpInvoker {

    /** The endpoint the last call went to. */
    public static final String ATTR_INTERNAL_ENDPOINT = "endpoint.invoked";

    private final EndpointManager endpointManager;

    public HttpEndpointInvoker(EndpointManager endpointManager) {
        this.endpointManager = endpointManager;
    }

    @Override
    public String getId() {
        return "endpoint-invoker";
    }

    @Override
    public Completable invoke(HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            String target = ctx.getAttribute("gravitee.attribute.request.endpoint.override");
            if (target == null) {
                target = ctx.getAttribute("gravitee.attribute.request.endpoint");
            }
            // "name:" or "name": the text before the first ':' names an endpoint or a group
            String name = target == null || target.isEmpty() ? null : target.split(":", 2)[0];
            ManagedEndpoint endpoint = endpointManager.next(new EndpointCriteria(name, null, null));
            if (endpoint == null || endpoint.getConnector() == null) {
                return ctx.interruptWith(new ExecutionFailure(503).key("NO_ENDPOINT_FOUND").message("No endpoint available"));
            }
            ctx.setInternalAttribute(ATTR_INTERNAL_ENDPOINT, endpoint);
            return endpoint.getConnector().connect(ctx);
        });
    }
}
