// Stand-in for the gateway host's records of a Kafka fetch response, as messages.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

public interface KafkaMessageResponse {
    Flowable<KafkaMessage> messages();

    void messages(Flowable<KafkaMessage> messages);

    Completable onMessages(FlowableTransformer<KafkaMessage, KafkaMessage> onMessages);
}
