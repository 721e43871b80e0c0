// Stand-in for a Kafka policy plug-in that refuses what its step lets through: the connection, the request, or the records its step's EL condition and message condition pick.
package stubs.kafka;

import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.exception.InterruptConnectionException;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import java.util.Set;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.TopicAuthorizationException;

public class RefusalPolicy implements KafkaPolicy {

    @Override
    public String id() {
        return "kafka-refusal";
    }

    @Override
    public Completable onEntrypointConnect(EntrypointConnectContext ctx) {
        return Completable.error(new InterruptConnectionException("Connection refused by policy"));
    }

    @Override
    public Completable onRequest(KafkaExecutionContext ctx) {
        return Completable.error(new AuthorizationException("Request refused by policy"));
    }

    @Override
    public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return ctx.request().onMessages(REFUSE_TOPICS);
    }

    @Override
    public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return ctx.response().onMessages(REFUSE_TOPICS);
    }

    private static final FlowableTransformer<KafkaMessage, KafkaMessage> REFUSE_TOPICS = records ->
        records.concatMap(record -> Flowable.error(new TopicAuthorizationException(Set.of(record.topic()))));
}
