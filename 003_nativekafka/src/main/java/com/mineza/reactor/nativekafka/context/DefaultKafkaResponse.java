package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.Unpooled;

import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;

/**
 * The response to a request: either a broker frame, parsed on first use, or a response built by the gateway, written
 * as a frame with the request's correlation id and the response header version of its API version.
 */
public class DefaultKafkaResponse implements KafkaResponseInternal {

    private final RequestHeader requestHeader;
    private KafkaFrame frame;
    private AbstractResponse delegate;

    public DefaultKafkaResponse(RequestHeader requestHeader, KafkaFrame frame) {
        this.requestHeader = requestHeader;
        this.frame = frame;
    }

    public DefaultKafkaResponse(RequestHeader requestHeader, AbstractResponse delegate) {
        this.requestHeader = requestHeader;
        this.delegate = delegate;
    }

    @Override
    public KafkaFrame frame() {
        if (frame == null) {
            notifyChange();
        }
        return frame;
    }

    @Override
    public AbstractResponse delegate() {
        if (delegate == null) {
            delegate = frame.responseBody(requestHeader);
        }
        return delegate;
    }

    @Override
    public void notifyChange() {
        short headerVersion = requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion());
        ResponseHeaderData header = new ResponseHeaderData().setCorrelationId(requestHeader.correlationId());
        frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header, headerVersion, delegate().data(), requestHeader.apiVersion()))
        );
    }
}
