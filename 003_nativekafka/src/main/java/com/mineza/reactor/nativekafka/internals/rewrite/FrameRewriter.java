package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import org.apache.kafka.common.requests.RequestHeader;

/**
 * One step of frame rewriting. CompositeFrameRewriter chains these steps, feeding each result into
 * the next.
 */
public interface FrameRewriter {
    /**
     * @param requestHeader the header of the request the frame belongs to
     * @param currentFrame the {@link KafkaFrame} to rewrite
     * @return the frame to use in place of {@code currentFrame}
     */
    KafkaFrame rewrite(RequestHeader requestHeader, KafkaFrame currentFrame);
}
