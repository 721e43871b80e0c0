// Stand-in for the gateway host's Kafka security policy: what a plan runs to authenticate a connection.
package io.gravitee.gateway.reactive.api.policy.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

public interface KafkaSecurityPolicy extends KafkaPolicy {
    Maybe<SecurityToken> extractSecurityToken(KafkaConnectionContext ctx);

    Completable authenticate(KafkaConnectionContext ctx);

    default int order() {
        return 0;
    }
}
