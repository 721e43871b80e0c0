/*
 * Serializes a Metadata response as a backend would send it, passes it through
 * MetadataResponseFrameRewriter for a connection of API orders on domain kafka.local, and checks
 * the rewritten brokers, the correlation id and the topics recorded in the connection's topic
 * registry. The same DefaultBrokerResolver that gave the rewriter its broker mapping then turns
 * the advertised gateway names back into the backend addresses the response carried, with the
 * bootstrap address as fallback.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.reactor.nativekafka.KafkaApiReactor;
import com.mineza.reactor.nativekafka.acceptors.DefaultKafkaAcceptor;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.DefaultBrokerResolver;
import com.mineza.reactor.nativekafka.context.DefaultKafkaConnectionContext;
import com.mineza.reactor.nativekafka.context.topicidentity.DefaultTopicIdentityRegistry;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.node.api.configuration.Configuration;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.junit.jupiter.api.Test;

/**
 * A Metadata response from the backend advertises the gateway's broker names instead of the backend's addresses,
 * and a client connecting to one of those names is led back to the backend broker it stands for.
 */
class MetadataBrokerRewriteTest {

    /**
     * One version both serializes the backend response and parses the rewritten one, so the two
     * sides agree on the field layout, topic ids included.
     */
    private static final short VERSION = 12;
    /**
     * Random per run; the registry check compares only against this same value.
     */
    private static final Uuid TOPIC_ID = Uuid.randomUuid();

    private final Configuration configuration = new Configuration() {
        // Every advertised broker gets this port, and the resolver is later asked with it.
        private final Map<String, Object> properties = Map.of("kafka.routingHostMode.defaultPort", 9192);

        @Override
        public <T> T getProperty(String key, Class<T> type, T defaultValue) {
            Object value = properties.get(key);
            return value == null ? defaultValue : type.cast(value);
        }
    };

    @Test
    void brokers_are_advertised_under_the_gateway_names_and_resolved_back_on_connection() {
        NativeApi definition = new NativeApi();
        definition.setId("orders-id");
        definition.setName("orders");
        KafkaListener listener = new KafkaListener();
        listener.setHost("orders");
        definition.setListeners(List.of(listener));
        var api = new io.gravitee.gateway.reactive.handlers.api.v4.NativeApi(definition);

        DefaultTopicIdentityRegistry topics = new DefaultTopicIdentityRegistry();
        // The connection holds the topic registry the rewriter fills and, through the acceptor
        // attribute below, the host orders and domain kafka.local that the advertised names are
        // built from.
        var connection = new DefaultKafkaConnectionContext(null, null, topics, new NoopKafkaReporterService(), api, null, configuration);
        connection.setInternalAttribute(
            KafkaApiReactor.ATTR_KAFKA_ACCEPTOR,
            DefaultKafkaAcceptor.createForDomain(null, configuration, "orders", "kafka.local")
        );
        // Shared between the rewrite, which gets resolver::getBrokerMapping, and the lookups at
        // the end, so the addresses the backend response listed are what getBroker gives back.
        DefaultBrokerResolver resolver = new DefaultBrokerResolver(configuration, definition);

        // Correlation id 7 is the one serialized into the backend response header, and must
        // survive the rewrite.
        RequestHeader request = new RequestHeader(ApiKeys.METADATA, VERSION, "client-1", 7);
        KafkaFrame rewritten = new MetadataResponseFrameRewriter(connection, resolver::getBrokerMapping).rewrite(request, backendMetadata());

        assertThat(rewritten.responseCorrelationId()).isEqualTo(7);
        MetadataResponse response = rewritten.responseBody(request);
        // Node ids stay as they were while host and port become
        // broker-{nodeId}-orders.kafka.local:9192, e.g. node 2 from kafka-b.backend.test:19093 to
        // broker-2-orders.kafka.local:9192.
        assertThat(response.data().brokers())
            .extracting(b -> b.nodeId() + "=" + b.host() + ":" + b.port())
            .containsExactlyInAnyOrder("1=broker-1-orders.kafka.local:9192", "2=broker-2-orders.kafka.local:9192");
        // Only the topic without an error reaches the registry; the one with
        // TOPIC_AUTHORIZATION_FAILED stays out though it has an id.
        assertThat(topics.findById(TOPIC_ID)).map(TopicIdentity::name).hasValue("orders-topic");
        assertThat(topics.findByName("failed-topic")).isEmpty();

        BrokerAddress bootstrap = new BrokerAddress("kafka-a.backend.test", 19092);
        // Node 2's gateway name leads to the backend address the response gave node 2, and node
        // 1's to node 1's, which happens to equal the bootstrap address.
        assertThat(resolver.getBroker("broker-2-orders.kafka.local", 9192, bootstrap)).isEqualTo(new BrokerAddress("kafka-b.backend.test", 19093));
        assertThat(resolver.getBroker("broker-1-orders.kafka.local", 9192, bootstrap)).isEqualTo(new BrokerAddress("kafka-a.backend.test", 19092));
        // The bootstrap name and node 3, which the response never listed, both fall back to the
        // very bootstrap instance passed in, checked by identity.
        assertThat(resolver.getBroker("orders.kafka.local", 9192, bootstrap)).isSameAs(bootstrap);
        assertThat(resolver.getBroker("broker-3-orders.kafka.local", 9192, bootstrap)).isSameAs(bootstrap);
    }

    private static KafkaFrame backendMetadata() {
        // Two brokers on distinct hosts and ports and two topics, one clean and one with an
        // authorization error, give the rewriter one case of each kind.
        MetadataResponseData data = new MetadataResponseData().setClusterId("backend-cluster").setControllerId(1);
        data.brokers().add(new MetadataResponseData.MetadataResponseBroker().setNodeId(1).setHost("kafka-a.backend.test").setPort(19092));
        data.brokers().add(new MetadataResponseData.MetadataResponseBroker().setNodeId(2).setHost("kafka-b.backend.test").setPort(19093));
        data.topics().add(new MetadataResponseData.MetadataResponseTopic().setName("orders-topic").setTopicId(TOPIC_ID));
        data
            .topics()
            .add(
                new MetadataResponseData.MetadataResponseTopic()
                    .setName("failed-topic")
                    .setTopicId(Uuid.randomUuid())
                    .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
            );
        // Looked up from ApiKeys for this API and version, so header and body are serialized in
        // the layout a client of that version reads.
        short headerVersion = ApiKeys.METADATA.responseHeaderVersion(VERSION);
        // The frame wraps the header bytes followed by the body bytes in one buffer.
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(new ResponseHeaderData().setCorrelationId(7), headerVersion, data, VERSION))
        );
    }
}
