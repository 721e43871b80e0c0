/*
 * The single callback every interceptor implements: it receives a request's execution context
 * together with one frame.
 */
package com.mineza.reactor.nativekafka.internals.interceptor;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

public interface FrameInterceptor {

    void intercept(final KafkaExecutionContextInternal executionContext, final KafkaFrame frame);
}
