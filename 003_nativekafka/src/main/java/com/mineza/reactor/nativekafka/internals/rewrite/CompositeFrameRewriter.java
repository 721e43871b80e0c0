/*
 * Chains several frame rewriters into one: each rewriter gets the frame returned by the one before
 * it, in list order, and the last result is returned.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.requests.RequestHeader;

public class CompositeFrameRewriter implements FrameRewriter {

    private final List<FrameRewriter> frameRewriters;

    public CompositeFrameRewriter(List<FrameRewriter> frameRewriters) {
        // The list is wrapped, not copied, so later changes to the caller's list still show
        // through this view.
        this.frameRewriters = Collections.unmodifiableList(frameRewriters);
    }

    @Override
    public KafkaFrame rewrite(RequestHeader requestHeader, KafkaFrame currentFrame) {
        for (FrameRewriter frameRewriter : frameRewriters) {
            currentFrame = frameRewriter.rewrite(requestHeader, currentFrame);
        }
        // With an empty list the input frame comes back unchanged.
        return currentFrame;
    }
}
