/*
 * Wraps a Kafka response for expression language; it currently exposes no properties.
 */
package com.mineza.reactor.nativekafka.el;

import com.mineza.reactor.nativekafka.context.KafkaResponseInternal;

public class EvaluableResponse {
    private final KafkaResponseInternal response;

    public EvaluableResponse(KafkaResponseInternal response) {
        this.response = response;
    }
}
