// Stand-in for the gateway host's filter of an element by its message condition.
package io.gravitee.gateway.reactive.core.condition;

import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Maybe;

public interface MessageConditionFilter<C, T> {
    Maybe<T> filter(C ctx, T element, Message message);
}
