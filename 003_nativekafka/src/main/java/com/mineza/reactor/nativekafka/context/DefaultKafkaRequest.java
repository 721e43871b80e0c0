package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.Unpooled;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;

/**
 * A request read from a client frame. Its body is parsed on first use; once changed, notifyChange writes the frame
 * anew from the body.
 */
public class DefaultKafkaRequest implements KafkaRequestInternal {

    private KafkaFrame frame;
    private AbstractRequest delegate;

    public DefaultKafkaRequest(KafkaFrame frame) {
        this.frame = frame;
    }

    @Override
    public KafkaFrame frame() {
        return frame;
    }

    @Override
    public RequestHeader headerDelegate() {
        return frame.requestHeader();
    }

    @Override
    public AbstractRequest delegate() {
        if (delegate == null) {
            delegate = frame.requestBody();
        }
        return delegate;
    }

    @Override
    public void notifyChange() {
        RequestHeader header = headerDelegate();
        frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), delegate().data(), header.apiVersion()))
        );
    }
}
