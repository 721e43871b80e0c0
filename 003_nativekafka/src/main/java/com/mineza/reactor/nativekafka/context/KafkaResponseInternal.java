package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.interruption.KafkaInterruptionFailureException;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;

import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;

public interface KafkaResponseInternal extends KafkaResponse {
    /**
     * Throttle time in milliseconds set on every error response built below.
     */
    int THROTTLE_TIME_MS = 200;
    KafkaFrame frame();
    /** Writes the frame anew from the body after the body was changed. */
    void notifyChange();

    /**
     * The cast is unchecked, so the caller's target type must accept DefaultKafkaResponse.
     */
    static <T extends KafkaResponse> T create(final RequestHeader requestHeader, final KafkaFrame frame) {
        return (T) new DefaultKafkaResponse(requestHeader, frame);
    }

    /**
     * Create custom kafka error response.
     * @see KafkaInterruptionFailureException
     *
     * @param throwable custom exception with owns KafkaErrors, its cause is used to generate the error
     */
    static <T extends KafkaResponse> T createErrorResponse(final KafkaRequestInternal requestInternal, final KafkaInterruptionFailureException throwable) {
        // The error response is built from the wrapped cause, not the interruption exception
        // itself, so the cause decides the Kafka error code.
        final AbstractResponse delegate = requestInternal.delegate().getErrorResponse(throwable.getCause());
        // Kafka only applies this to response types that carry a throttle time field; others
        // ignore it.
        delegate.maybeSetThrottleTimeMs(THROTTLE_TIME_MS);
        return (T) new DefaultKafkaResponse(requestInternal.headerDelegate(), delegate);
    }

    static <T extends KafkaResponse> T createResponse(final KafkaRequestInternal requestInternal, final AbstractResponse delegate) {
        return (T) new DefaultKafkaResponse(requestInternal.headerDelegate(), delegate);
    }
}
