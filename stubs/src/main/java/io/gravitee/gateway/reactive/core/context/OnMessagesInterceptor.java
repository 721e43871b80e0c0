// Stand-in for the gateway host's message interception: transformers registered by id and applied to the message flow.
package io.gravitee.gateway.reactive.core.context;

import io.reactivex.rxjava3.core.FlowableTransformer;

public interface OnMessagesInterceptor<T> {
    void registerMessagesInterceptor(MessagesInterceptor<T> messagesInterceptor);

    void unregisterMessagesInterceptor(String id);

    record MessagesInterceptor<T>(String id, FlowableTransformer<T, T> transformer) {}
}
