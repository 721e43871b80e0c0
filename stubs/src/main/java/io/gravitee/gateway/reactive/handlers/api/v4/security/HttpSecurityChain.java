// Stand-in for the gateway host's security chain: checks the request against the API's plans.
package io.gravitee.gateway.reactive.handlers.api.v4.security;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface HttpSecurityChain {
    Completable execute(HttpExecutionContext ctx);
}
