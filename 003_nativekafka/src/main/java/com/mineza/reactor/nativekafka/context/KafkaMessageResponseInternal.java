/*
 * Internal view of the Kafka message-side response: adds message interception and a Completable
 * that finishes the response's message flow.
 */
package com.mineza.reactor.nativekafka.context;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageResponse;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.core.context.OnMessagesInterceptor;
import io.reactivex.rxjava3.core.Completable;

public interface KafkaMessageResponseInternal extends KafkaMessageResponse, OnMessagesInterceptor<KafkaMessage> {
    Completable completeMessages();
}
