// Stand-in for the gateway host's endpoint connector contract: calls the upstream for a request.
package io.gravitee.gateway.reactive.api.connector.endpoint;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface BaseEndpointConnector {
    String id();

    Completable connect(HttpExecutionContext ctx);
}
