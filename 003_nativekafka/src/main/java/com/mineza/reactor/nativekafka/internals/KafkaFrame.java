/*
 * Models one Kafka protocol frame held in a Netty buffer: correlation ids, parsed headers and
 * bodies, and the raw bytes. create takes a payload without the four-byte length prefix and adds
 * one; createFromFrame takes bytes that already start with it.
 */
package com.mineza.reactor.nativekafka.internals;

import io.netty.buffer.ByteBuf;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ResponseHeader;

public interface KafkaFrame {
    int LENGTH_FIELD_SIZE = 4;

    int requestCorrelationId();
    int responseCorrelationId();

    RequestHeader requestHeader();
    <T extends AbstractRequest> T requestBody();
    /**
     * Parsing a response needs the request header, because the request's API key and version
     * decide the response layout.
     */
    ResponseHeader responseHeader(RequestHeader requestHeader);
    <T extends AbstractResponse> T responseBody(RequestHeader requestHeader);

    ByteBuf payload();

    ByteBuf all();

    void release();

    static KafkaFrame create(ByteBuf buffer) {
        return new KafkaFrameImpl(buffer, false);
    }

    static KafkaFrame createFromFrame(ByteBuf buffer) {
        return new KafkaFrameImpl(buffer, true);
    }
}
