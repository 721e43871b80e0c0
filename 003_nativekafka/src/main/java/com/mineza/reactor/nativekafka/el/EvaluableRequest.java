/*
 * Exposes the Kafka request header to expression language: correlation id, API key name, API
 * version and client id.
 */
package com.mineza.reactor.nativekafka.el;

import com.mineza.reactor.nativekafka.context.KafkaRequestInternal;

public class EvaluableRequest {
    private final KafkaRequestInternal request;

    public EvaluableRequest(KafkaRequestInternal request) {
        this.request = request;
    }

    /**
     * The int correlation id is returned as text, for example 42 becomes "42".
     */
    public String getCorrelationId() {
        return String.valueOf(request.headerDelegate().correlationId());
    }
    public String getApiKey() {
        return request.headerDelegate().apiKey().name();
    }

    public int getApiVersion() {
        return request.headerDelegate().apiVersion();
    }

    public String getClientId() {
        return request.headerDelegate().clientId();
    }
}
