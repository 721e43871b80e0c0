// Stand-in for the gateway host's message flow: a Flowable of messages, the transformers set on it, and the registered interceptors.
package io.gravitee.gateway.reactive.core;

import io.gravitee.gateway.reactive.core.context.OnMessagesInterceptor;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * onMessages composes onto the stored Flowable at once; registered interceptors are composed, in
 * registration order, only when messages() is read.
 */
public class MessageFlow<T> implements OnMessagesInterceptor<T> {

    private final Map<String, FlowableTransformer<T, T>> interceptors = new LinkedHashMap<>();
    private Flowable<T> messages = Flowable.empty();

    public Flowable<T> messages() {
        Flowable<T> result = messages;
        for (FlowableTransformer<T, T> interceptor : interceptors.values()) {
            result = result.compose(interceptor);
        }
        return result;
    }

    public void messages(Flowable<T> messages) {
        this.messages = messages;
    }

    public void onMessages(FlowableTransformer<T, T> onMessages) {
        this.messages = messages.compose(onMessages);
    }

    @Override
    public void registerMessagesInterceptor(MessagesInterceptor<T> messagesInterceptor) {
        interceptors.put(messagesInterceptor.id(), messagesInterceptor.transformer());
    }

    @Override
    public void unregisterMessagesInterceptor(String id) {
        interceptors.remove(id);
    }
}
