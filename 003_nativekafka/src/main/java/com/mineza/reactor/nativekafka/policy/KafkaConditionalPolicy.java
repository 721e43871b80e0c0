/*
 * Wraps a Kafka policy so that its step's condition gates each phase and its message condition
 * selects the messages it transforms. Phase methods go through when, which evaluates the condition
 * against the phase context before calling the policy. Message phases also swap the context's
 * request or response for a MessageConditionView. That view's onMessages wraps the policy's
 * transformer so each message is tested against the message condition, and only matching ones pass
 * through it. Initialization is never gated.
 */
package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.context.DefaultKafkaMessageExecutionContext;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaMessageExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaMessageRequestInternal;
import com.mineza.reactor.nativekafka.context.KafkaMessageResponseInternal;
import com.mineza.reactor.nativekafka.core.condition.KafkaExpressionLanguageMessageConditionFilter;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.definition.model.MessageConditionSupplier;
import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.gravitee.gateway.reactive.core.context.OnMessagesInterceptor;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.function.Supplier;

/**
 * A Kafka policy behind its step's conditions. The condition decides whether the policy runs at all; the message
 * condition decides, message by message, which messages the policy's message transformation is applied to, the others
 * passing through as they are.
 */
class KafkaConditionalPolicy implements KafkaPolicy, ConditionSupplier, MessageConditionSupplier {

    private final KafkaPolicy policy;
    private final String condition;
    private final String messageCondition;
    private final ExpressionLanguageConditionFilter<ConditionSupplier> conditionFilter;
    private final KafkaExpressionLanguageMessageConditionFilter<MessageConditionSupplier> messageConditionFilter;

    KafkaConditionalPolicy(
        KafkaPolicy policy,
        String condition,
        String messageCondition,
        ExpressionLanguageConditionFilter<ConditionSupplier> conditionFilter,
        KafkaExpressionLanguageMessageConditionFilter<MessageConditionSupplier> messageConditionFilter
    ) {
        this.policy = policy;
        this.condition = condition;
        this.messageCondition = messageCondition;
        this.conditionFilter = conditionFilter;
        this.messageConditionFilter = messageConditionFilter;
    }

    @Override
    public String id() {
        return policy.id();
    }

    @Override
    public String getCondition() {
        return condition;
    }

    @Override
    public String getMessageCondition() {
        return messageCondition;
    }

    @Override
    public Completable onInitialize(KafkaConnectionContext ctx) {
        return policy.onInitialize(ctx);
    }

    @Override
    public Completable onEntrypointConnect(EntrypointConnectContext ctx) {
        return when(ctx, () -> policy.onEntrypointConnect(ctx));
    }

    @Override
    public Completable onRequest(KafkaExecutionContext ctx) {
        return when(ctx, () -> policy.onRequest(ctx));
    }

    @Override
    public Completable onResponse(KafkaExecutionContext ctx) {
        return when(ctx, () -> policy.onResponse(ctx));
    }

    @Override
    public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        // The cast requires the reactor's own message context; any other implementation fails with
        // ClassCastException when this phase runs.
        return when(ctx, () -> policy.onMessageRequest(messageFiltered((KafkaMessageExecutionContextInternal) ctx, true)));
    }

    @Override
    public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return when(ctx, () -> policy.onMessageResponse(messageFiltered((KafkaMessageExecutionContextInternal) ctx, false)));
    }

    private Completable when(BaseExecutionContext ctx, Supplier<Completable> execution) {
        // Even without a condition the call is deferred, so the policy method runs at subscription
        // and not when the chain is assembled.
        if (condition == null || condition.isBlank()) {
            return Completable.defer(execution::get);
        }
        // The policy method is called only once the filter emits; the emitted value is not used.
        return conditionFilter.filter(ctx, this).flatMapCompletable(kept -> execution.get());
    }

    /** A context whose request or response applies a transformation only to the messages meeting the message condition. */
    private KafkaMessageExecutionContext messageFiltered(KafkaMessageExecutionContextInternal ctx, boolean request) {
        // The request flag picks the side to wrap: true for the request, false for the response.
        // Without a message condition the context is returned as it is, so the transformer sees
        // every message.
        if (messageCondition == null || messageCondition.isBlank()) {
            return ctx;
        }
        // The new context keeps the original execution context, cast to the reactor's own type.
        KafkaExecutionContextInternal executionContext = (KafkaExecutionContextInternal) ctx.executionContext();
        // The view implements both message interfaces, so it is cast to the one the constructor
        // needs; the unused side is null.
        return request
            ? new DefaultKafkaMessageExecutionContext((KafkaMessageRequestInternal) new MessageConditionView(ctx.request(), null, ctx), executionContext)
            : new DefaultKafkaMessageExecutionContext((KafkaMessageResponseInternal) new MessageConditionView(null, ctx.response(), ctx), executionContext);
    }

    private FlowableTransformer<KafkaMessage, KafkaMessage> onMatching(
        KafkaMessageExecutionContext ctx,
        FlowableTransformer<KafkaMessage, KafkaMessage> transformer
    ) {
        // concatMap tests and handles messages one at a time, in arrival order. A matching message
        // is run through the transformer on its own, as a one-element stream, so a transformer
        // that keeps state across the stream sees only that message; it may emit none or several
        // messages in its place. For A, B, C where only B matches, the output is A, then what the
        // transformer made of B, then C.
        return upstream ->
            upstream.concatMap(message ->
                messageConditionFilter
                    .filter(ctx, this, message)
                    .map(kept -> true)
                    .defaultIfEmpty(false)
                    .flatMapPublisher(matches -> matches ? Flowable.just(message).compose(transformer) : Flowable.just(message))
            );
    }

    /**
     * The request or the response of a message context (one of them is null), whose transformations apply to the
     * messages meeting the message condition only.
     */
    private final class MessageConditionView implements KafkaMessageRequestInternal, KafkaMessageResponseInternal {

        /**
         * messageFiltered sets one of request and response and passes null for the other.
         */
        private final KafkaMessageRequestInternal request;
        private final KafkaMessageResponseInternal response;
        /**
         * The message context that the message condition is evaluated against for each message.
         */
        private final KafkaMessageExecutionContext ctx;

        private MessageConditionView(KafkaMessageRequestInternal request, KafkaMessageResponseInternal response, KafkaMessageExecutionContext ctx) {
            this.request = request;
            this.response = response;
            this.ctx = ctx;
        }

        @Override
        public Flowable<KafkaMessage> messages() {
            // Reading and replacing the stream bypass the message condition; only onMessages
            // applies it.
            return request != null ? request.messages() : response.messages();
        }

        @Override
        public void messages(Flowable<KafkaMessage> messages) {
            if (request != null) {
                request.messages(messages);
            } else {
                response.messages(messages);
            }
        }

        @Override
        public Completable onMessages(FlowableTransformer<KafkaMessage, KafkaMessage> onMessages) {
            // The policy's transformer is wrapped so it only touches matching messages, then
            // handed to the wrapped side.
            FlowableTransformer<KafkaMessage, KafkaMessage> matching = onMatching(ctx, onMessages);
            return request != null ? request.onMessages(matching) : response.onMessages(matching);
        }

        @Override
        public String compression() {
            return request.compression();
        }

        @Override
        public void compression(String compression) {
            request.compression(compression);
        }

        @Override
        public void registerMessagesInterceptor(OnMessagesInterceptor.MessagesInterceptor<KafkaMessage> messagesInterceptor) {
            // Interceptors are registered on the wrapped side as they are, without the message
            // condition.
            if (request != null) {
                request.registerMessagesInterceptor(messagesInterceptor);
            } else {
                response.registerMessagesInterceptor(messagesInterceptor);
            }
        }

        @Override
        public void unregisterMessagesInterceptor(String id) {
            if (request != null) {
                request.unregisterMessagesInterceptor(id);
            } else {
                response.unregisterMessagesInterceptor(id);
            }
        }

        @Override
        public Completable completeMessages() {
            // Completion is delegated to the wrapped side unchanged.
            return request != null ? request.completeMessages() : response.completeMessages();
        }
    }
}
