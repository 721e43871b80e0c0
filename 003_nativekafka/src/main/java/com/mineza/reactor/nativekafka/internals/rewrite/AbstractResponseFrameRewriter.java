package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.Unpooled;

import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ResponseHeader;
import org.apache.kafka.common.requests.RequestUtils;

/**
 * Rewrites the body of one type of response: the frame is parsed, the body changed in place, and a new frame written
 * with the same response header. A frame of another type, or one that needs no change, is returned as it is.
 */
public abstract class AbstractResponseFrameRewriter<T extends AbstractResponse> implements FrameRewriter {

    protected final KafkaConnectionContextInternal kafkaConnectionContextInternal;

    protected AbstractResponseFrameRewriter(KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        this.kafkaConnectionContextInternal = kafkaConnectionContextInternal;
    }

    protected abstract boolean appliesTo(RequestHeader requestHeader);

    protected boolean needsRewrite(T response) {
        return true;
    }

    protected abstract void rewrite(T response) throws NoSuchFieldException, IllegalAccessException;

    @Override
    public final KafkaFrame rewrite(RequestHeader requestHeader, KafkaFrame currentFrame) {
        if (!appliesTo(requestHeader)) {
            return currentFrame;
        }
        T response = currentFrame.responseBody(requestHeader);
        if (!needsRewrite(response)) {
            return currentFrame;
        }
        try {
            rewrite(response);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("Unable to rewrite the " + requestHeader.apiKey() + " response", e);
        }
        ResponseHeader responseHeader = currentFrame.responseHeader(requestHeader);
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(responseHeader.data(), responseHeader.headerVersion(), response.data(), requestHeader.apiVersion())
            )
        );
    }
}
