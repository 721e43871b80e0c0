/*
 * Rewrites Kafka METADATA responses so clients see gateway broker addresses instead of the real
 * brokers, and records the topics the broker reported. The connection context goes to the base
 * class and is shared by every step. rewrite(MetadataResponse) first hands the raw broker list to
 * the brokersSeen callback. It then asks brokerResolver for a mapping per broker and overwrites
 * host and port in place. Last, it registers each error-free topic in the context's topic identity
 * registry. appliesTo limits all of this to METADATA traffic.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;

@Slf4j
public class MetadataResponseFrameRewriter extends AbstractResponseFrameRewriter<MetadataResponse> {

    /**
     * Maps a broker's real address and node id, for this connection, to its gateway mapping; a
     * null result marks a broker the gateway does not know.
     */
    private final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver;

    /** Is handed the brokers of each response before they are mapped (the port slots are assigned from them). */
    private final BiConsumer<List<MetadataResponseData.MetadataResponseBroker>, KafkaConnectionContextInternal> brokersSeen;

    public MetadataResponseFrameRewriter(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        // Uses a do-nothing callback for callers that do not need the brokers before they are
        // mapped.
        this(kafkaConnectionContextInternal, brokerResolver, (brokers, ctx) -> {});
    }

    public MetadataResponseFrameRewriter(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver,
        BiConsumer<List<MetadataResponseData.MetadataResponseBroker>, KafkaConnectionContextInternal> brokersSeen
    ) {
        super(kafkaConnectionContextInternal);
        this.brokerResolver = brokerResolver;
        this.brokersSeen = brokersSeen;
    }

    @Override
    protected void rewrite(MetadataResponse response) throws NoSuchFieldException, IllegalAccessException {
        MetadataResponseData data = response.data();
        // Must run before the loop below, which mutates the same broker entries in place, so the
        // callback still sees the brokers' own hosts and ports.
        brokersSeen.accept(data.brokers().valuesList(), kafkaConnectionContextInternal);
        data
            .brokers()
            .forEach(b -> {
                BrokerMapping mapping = brokerResolver.apply(new BrokerAddress(b.host(), b.port()), b.nodeId(), kafkaConnectionContextInternal);
                // An unresolved broker is only logged and keeps its real address in the response
                // sent to the client.
                if (mapping == null) {
                    ApiLog.error(kafkaConnectionContextInternal, log,  "Unknown broker node seen in {}: {}:{}", ApiKeys.METADATA, b.host(),
                        b.port());
                } else {
                    ApiLog.debug(kafkaConnectionContextInternal, log, "[{}_RESPONSE] Rewriting: {}:{} -> {}:{}", ApiKeys.METADATA,
                        b.host(), b.port(),
                        mapping.gatewayBrokerAddress().host(), mapping.gatewayBrokerAddress().port());
                    // Host and port are set from the same mapping, so for example a broker at port
                    // 9092 ends up with exactly the gateway host and port the resolver chose for
                    // that node id.
                    b.setHost(mapping.gatewayBrokerAddress().host());
                    b.setPort(mapping.gatewayBrokerAddress().port());
                }
            });

        // Only topics whose error is NONE are registered, each with its id and name and marked as
        // coming from the broker.
        response
            .topicMetadata()
            .stream()
            .filter(topicMetadata -> topicMetadata.error() == Errors.NONE)
            .map(topicMetadata ->
                new TopicIdentity(topicMetadata.topicId(), topicMetadata.topic(), TopicIdentity.Source.BROKER)
            )
            .forEach(kafkaConnectionContextInternal.topicIdentityRegistry()::put);
    }

    @Override
    public boolean appliesTo(RequestHeader requestHeader) {
        // A Kafka response header carries only the correlation id, so the API key of the
        // originating request decides whether this rewriter runs.
        return requestHeader.apiKey() == ApiKeys.METADATA;
    }
}
