package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;

import org.apache.kafka.common.requests.RequestHeader;

public interface KafkaRequestInternal extends KafkaRequest {
    KafkaFrame frame();
    RequestHeader headerDelegate();
    /** Writes the frame anew from the body after the body was changed. */
    void notifyChange();
    /**
     * The cast is unchecked, so the caller's target type must accept DefaultKafkaRequest or
     * assignment throws ClassCastException.
     */
    static <T extends KafkaRequest> T create(final KafkaFrame frame) {
        return (T) new DefaultKafkaRequest(frame);
    }

}
