// Stand-in for the gateway host's entrypoint connector contract: reads the incoming request into the context, and shapes the response.
package io.gravitee.gateway.reactive.api.connector.entrypoint;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface EntrypointConnector {
    Completable handleRequest(HttpExecutionContext ctx);

    default Completable handleResponse(HttpExecutionContext ctx) {
        return Completable.complete();
    }
}
