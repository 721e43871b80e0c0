// Stand-in for the gateway host's processor chain: host steps run around a request.
package io.gravitee.gateway.reactive.handlers.api.v4.processor;

import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface ProcessorChain {
    Completable execute(HttpExecutionContext ctx, ExecutionPhase phase);
}
