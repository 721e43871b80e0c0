// Stand-in for the gateway host's Kafka policy: one hook per native phase, each doing nothing unless overridden.
package io.gravitee.gateway.reactive.api.policy.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.NativePolicy;
import io.reactivex.rxjava3.core.Completable;

public interface KafkaPolicy extends NativePolicy {
    default Completable onInitialize(KafkaConnectionContext ctx) {
        return Completable.complete();
    }

    default Completable onRequest(KafkaExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onResponse(KafkaExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return Completable.complete();
    }

    default Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return Completable.complete();
    }
}
