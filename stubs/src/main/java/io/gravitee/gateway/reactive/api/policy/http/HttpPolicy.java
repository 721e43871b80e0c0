// Stand-in for the gateway host's HTTP policy contract.
package io.gravitee.gateway.reactive.api.policy.http;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface HttpPolicy extends BasePolicy {
    default Completable onRequest(HttpPlainExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onResponse(HttpPlainExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageRequest(HttpMessageExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageResponse(HttpMessageExecutionContext ctx) {
        return Completable.complete();
    }
}
