// Stand-in for the gateway host's reactor chain: request steps run in turn, an error skips the plain steps up to the next error step.
package io.gravitee.gateway.reactive.handlers.api.v4;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.functions.Function;

public class CompletableReactorChain extends Completable {

    private Completable chain;

    public CompletableReactorChain(Completable first) {
        this.chain = first;
    }

    /** Runs the step after the chain so far has completed. */
    public CompletableReactorChain chainWith(Completable next) {
        chain = chain.andThen(next);
        return this;
    }

    /** Wraps the chain so far (a timeout, a tracing step). */
    public CompletableReactorChain chainWith(java.util.function.Function<Completable, Completable> wrapper) {
        chain = wrapper.apply(chain);
        return this;
    }

    /** Runs only when the chain so far has failed, in place of its error. */
    public CompletableReactorChain chainWithOnError(Function<Throwable, Completable> onError) {
        chain = chain.onErrorResumeNext(onError);
        return this;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        chain.subscribe(observer);
    }
}
