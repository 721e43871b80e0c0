package com.mineza.reactor.nativekafka.internals;

import org.apache.kafka.common.requests.ProduceRequest;

/**
 * Reads the acks of a produce request: with acks=0 the broker sends no response.
 */
public final class ProduceRequestAcksExtractor {

    private ProduceRequestAcksExtractor() {}

    public static short extractAcks(KafkaFrame frame) {
        return frame.<ProduceRequest>requestBody().acks();
    }
}
