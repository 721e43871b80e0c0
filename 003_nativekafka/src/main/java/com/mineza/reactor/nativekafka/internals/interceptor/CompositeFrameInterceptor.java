/*
 * Passes one frame to a fixed list of interceptors, calling each in list order with the same
 * execution context and frame. If one interceptor throws, the interceptors after it are not
 * called.
 */
package com.mineza.reactor.nativekafka.internals.interceptor;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import java.util.Collections;
import java.util.List;

public class CompositeFrameInterceptor implements FrameInterceptor {

    private final List<FrameInterceptor> frameInterceptors;

    public CompositeFrameInterceptor(List<FrameInterceptor> frameInterceptors) {
        // Only a read-only view of the caller's list is kept, so later changes to that list still
        // show here.
        this.frameInterceptors = Collections.unmodifiableList(frameInterceptors);
    }

    @Override
    public void intercept(KafkaExecutionContextInternal executionContext, KafkaFrame frame) {
        for (FrameInterceptor frameInterceptor : frameInterceptors) {
            frameInterceptor.intercept(executionContext, frame);
        }
    }
}
