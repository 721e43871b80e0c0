package com.mineza.reactor.nativekafka.internals.interceptor;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import org.apache.kafka.common.requests.RequestHeader;

/**
 * Base for interceptors that act only on some requests. appliesTo, by default the request header, decides whether
 * doOnIntercept runs, so subclasses never see frames that appliesTo rejects.
 */
public abstract class AbstractFrameInterceptor implements FrameInterceptor {

    @Override
    public void intercept(final KafkaExecutionContextInternal executionContext, final KafkaFrame frame) {
        if (appliesTo(executionContext)) {
            doOnIntercept(executionContext, frame);
        }
    }

    protected abstract void doOnIntercept(final KafkaExecutionContextInternal executionContext, final KafkaFrame frame);

    /** By default the request header decides. */
    protected boolean appliesTo(final KafkaExecutionContextInternal executionContext) {
        return appliesTo(executionContext.request().headerDelegate());
    }

    protected boolean appliesTo(RequestHeader requestHeader) {
        return true;
    }
}
