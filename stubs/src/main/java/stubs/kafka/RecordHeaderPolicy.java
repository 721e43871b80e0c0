// Stand-in for a Kafka policy plug-in that adds a header to the records produced (publish) and fetched (subscribe), its value an EL expression or a text.
package stubs.kafka;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.policy.api.PolicyConfiguration;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.FlowableTransformer;

public class RecordHeaderPolicy implements KafkaPolicy {

    /** Configuration: {"name": "...", "value": "text or {expression}"}. */
    public record Configuration(String name, String value) implements PolicyConfiguration {}

    private final Configuration configuration;

    public RecordHeaderPolicy(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "kafka-record-header";
    }

    @Override
    public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
        return ctx.request().onMessages(withHeader(ctx));
    }

    @Override
    public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
        return ctx.response().onMessages(withHeader(ctx));
    }

    private FlowableTransformer<KafkaMessage, KafkaMessage> withHeader(KafkaMessageExecutionContext ctx) {
        return records ->
            records.map(record -> {
                String value = configuration.value().startsWith("{")
                    ? ctx.getTemplateEngine(record).getValue(configuration.value(), String.class)
                    : configuration.value();
                return record.putRecordHeader(configuration.name(), Buffer.buffer(value));
            });
    }
}
