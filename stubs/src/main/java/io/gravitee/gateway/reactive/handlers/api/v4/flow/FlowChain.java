// Stand-in for the gateway host's flow chain: the flows (organization, plan or API) run on a request phase.
package io.gravitee.gateway.reactive.handlers.api.v4.flow;

import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface FlowChain {
    Completable execute(HttpPlainExecutionContext ctx, ExecutionPhase phase);
}
