// Stand-in for the gateway host's LLM policy contract (policy plug-ins implement it).
package io.gravitee.gateway.reactive.api.policy.llm;

import io.gravitee.gateway.reactive.api.context.llm.LlmExecutionContext;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface LlmPolicy extends BasePolicy {
    default Completable onRequest(LlmExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onResponse(LlmExecutionContext ctx) {
        return Completable.complete();
    }
}
