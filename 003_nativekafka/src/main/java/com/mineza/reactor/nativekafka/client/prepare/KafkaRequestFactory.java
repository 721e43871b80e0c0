package com.mineza.reactor.nativekafka.client.prepare;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.Unpooled;

import java.util.List;

import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;

/**
 * Builds the requests the gateway sends to a broker on its own account, under the client id "kafka_gateway".
 */
public final class KafkaRequestFactory {

    public static final String GATEWAY_CLIENT_ID = "kafka_gateway";

    private static final KafkaRequestCorrelationIdGenerator INTERNAL_CORRELATION_IDS = new KafkaRequestCorrelationIdGenerator();

    private KafkaRequestFactory() {}

    /** A correlation id for a request the gateway sends outside any client's connection. */
    public static int gatewayInternalCorrelationId() {
        return INTERNAL_CORRELATION_IDS.next();
    }

    /** ApiVersions at the library's latest version, on a client's broker connection. */
    public static KafkaFrame createInitialApiVersionsRequest(KafkaRequestCorrelationIdGenerator correlationIdGenerator) {
        short version = ApiKeys.API_VERSIONS.latestVersion();
        return frame(new ApiVersionsRequest.Builder().build(version), correlationIdGenerator.next());
    }

    /** ApiVersions at the given version, on a connection of the gateway's own. */
    public static KafkaFrame createInitialApiVersionsRequest(short version) {
        return frame(new ApiVersionsRequest.Builder().build(version), gatewayInternalCorrelationId());
    }

    /**
     * Metadata about the brokers only (no topic), at the version the broker offers, capped to the library's latest.
     */
    public static KafkaFrame createInitialMetadataRequest(KafkaRequestCorrelationIdGenerator correlationIdGenerator, short metadataVersion) {
        short version = (short) Math.min(metadataVersion, ApiKeys.METADATA.latestVersion());
        MetadataRequestData data = new MetadataRequestData().setTopics(List.of()).setAllowAutoTopicCreation(false);
        return frame(new MetadataRequest.Builder(data).build(version), correlationIdGenerator.next());
    }

    private static KafkaFrame frame(AbstractRequest request, int correlationId) {
        RequestHeader header = new RequestHeader(request.apiKey(), request.version(), GATEWAY_CLIENT_ID, correlationId);
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), request.version()))
        );
    }
}
