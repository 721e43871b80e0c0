// Stand-in for the keyless security policy plug-in of native Kafka APIs: every connection has a token, and it is let in.
package stubs.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaSecurityPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

public class KeylessSecurityPolicy implements KafkaSecurityPolicy {

    @Override
    public String id() {
        return "key-less";
    }

    @Override
    public Maybe<SecurityToken> extractSecurityToken(KafkaConnectionContext ctx) {
        return Maybe.just(new SecurityToken("NONE", null));
    }

    @Override
    public Completable authenticate(KafkaConnectionContext ctx) {
        return Completable.complete();
    }
}
