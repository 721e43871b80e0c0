package com.mineza.reactor.nativekafka.internals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.internal.buffer.BufferInternal;

import java.nio.ByteBuffer;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ResponseHeader;

/**
 * Headers and bodies are parsed lazily and cached. Parsing works on nioBuffer views, so the reader
 * index stays just past the length prefix.
 */
@Slf4j
public class KafkaFrameImpl implements KafkaFrame {

    private final ByteBuf buffer;
    private AbstractRequest request;
    private AbstractResponse response;
    private RequestHeader requestHeader;
    private ResponseHeader responseHeader;
    /**
     * -1 means the value has not been read yet. A real correlation id of -1 is simply re-read on
     * each call.
     */
    private int responseCorrelationId = -1;

    public KafkaFrameImpl(Buffer kafkaPayload) {
        // Only works when the buffer is a BufferInternal; any other implementation throws
        // ClassCastException.
        this(((BufferInternal) kafkaPayload).getByteBuf(), true);
    }

    public KafkaFrameImpl(ByteBuf kafkaPayload) {
        this(kafkaPayload, true);
    }

    // When fullFrame is false, the payload has no length prefix and one is prepended
    public KafkaFrameImpl(ByteBuf kafkaPayload, boolean fullFrame) {
        if (fullFrame) {
            this.buffer = Unpooled.wrappedBuffer(kafkaPayload);
        } else {
            ByteBuf lengthBuffer = Unpooled.buffer(LENGTH_FIELD_SIZE);
            // The prefix is the payload's readable byte count, which is what gets wrapped.
            lengthBuffer.writeInt(kafkaPayload.readableBytes());
            this.buffer = Unpooled.wrappedBuffer(lengthBuffer, kafkaPayload);
        }

        // Ignore the message size from Kafka protocol
        buffer.skipBytes(LENGTH_FIELD_SIZE);
    }

    @Override
    public int requestCorrelationId() {
        return requestHeader().correlationId();
    }

    @Override
    public int responseCorrelationId() {
        if (responseCorrelationId == -1) {
            // In a response, the correlation id is the first int after the length prefix, wherever all() left the
            // reader index.
            responseCorrelationId = buffer.getInt(LENGTH_FIELD_SIZE);
        }

        return responseCorrelationId;
    }

    @Override
    public RequestHeader requestHeader() {
        if (requestHeader == null) {
            this.requestHeader = RequestHeader.parse(buffer.nioBuffer(LENGTH_FIELD_SIZE, buffer.writerIndex() - LENGTH_FIELD_SIZE));
        }

        return requestHeader;
    }

    @Override
    public ResponseHeader responseHeader(RequestHeader requestHeader) {
        if (responseHeader == null) {
            // The response header version depends on the request's API key and version, so the
            // caller must supply the request header.
            short responseHeaderVersion = requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion());
            responseHeader = ResponseHeader.parse(buffer.nioBuffer(LENGTH_FIELD_SIZE, buffer.writerIndex() - LENGTH_FIELD_SIZE), responseHeaderVersion);
        }

        return responseHeader;
    }

    @Override
    public <T extends AbstractRequest> T requestBody() {
        if (request != null) {
            return (T) request;
        }

        RequestHeader rHeader = requestHeader();
        // Skip the header before parsing the body
        ByteBuffer nioBuffer = buffer.nioBuffer(LENGTH_FIELD_SIZE, buffer.writerIndex() - LENGTH_FIELD_SIZE).position(rHeader.size());
        this.request = AbstractRequest.parseRequest(rHeader.apiKey(), rHeader.apiVersion(), nioBuffer).request;

        return (T) request;
    }

    @Override
    public <T extends AbstractResponse> T responseBody(RequestHeader requestHeader) {
        if (response != null) {
            return (T) response;
        }

        ResponseHeader rHeader = responseHeader(requestHeader);
        // Skip the header before parsing the body
        ByteBuffer nioBuffer = buffer.nioBuffer(LENGTH_FIELD_SIZE, buffer.writerIndex() - LENGTH_FIELD_SIZE).position(rHeader.size());
        // A response does not carry its API key or version, so both are taken from the request
        // header.
        this.response = AbstractResponse.parseResponse(requestHeader.apiKey(), nioBuffer, requestHeader.apiVersion());

        return (T) response;
    }

    @Override
    public ByteBuf payload() {
        return buffer;
    }

    @Override
    public ByteBuf all() {
        // Moves the reader index of the shared buffer back to 0. After this call, payload() also
        // starts at the length prefix.
        return buffer.readerIndex(0);
    }

    @Override
    public void release() {
        log.trace("Releasing frame {}", this);
        // Drops one reference on the wrapper. The buffers it wraps are shared, not copied, and are
        // released with it.
        this.buffer.release();
    }
}
