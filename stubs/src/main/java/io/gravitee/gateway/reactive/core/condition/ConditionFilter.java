// Stand-in for the gateway host's condition filter: keeps an element (a flow, a policy step) when it applies to the request.
package io.gravitee.gateway.reactive.core.condition;

import io.reactivex.rxjava3.core.Maybe;

public interface ConditionFilter<C, T> {
    /** The element when it applies, else empty. */
    Maybe<T> filter(C ctx, T element);
}
