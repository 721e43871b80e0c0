/*
 * Wraps a Kafka message for expression language, exposing error flag, metadata, headers, content,
 * key and topic. Headers come in two forms: values rendered as strings, or raw bytes. Each header
 * call builds a new map from the current record headers. A null content gives null text and a
 * length of 0, and a null key gives null.
 */
package com.mineza.reactor.nativekafka.el;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.util.Map;
import java.util.stream.Collectors;

public class EvaluableMessage {
    private final KafkaMessage message;

    public EvaluableMessage(KafkaMessage message) {
        this.message = message;
    }

    public boolean getError() {
        return message.error();
    }

    public Map<String, Object> getMetadata() {
        return message.metadata();
    }

    /**
     * The header map keys are already unique, so toMap never meets a duplicate; a null header
     * value would fail when it is converted.
     */
    public Map<String, String> getHeadersString() {
        return message
                .recordHeaders()
                .entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue().toString()
                        )
                );
    }

    public Map<String, byte[]> getHeadersRaw() {
        return message
                .recordHeaders()
                .entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue().getBytes()
                        )
                );
    }
    public String getContent() {
        return message.content() != null ? message.content().toString() : null;
    }

    /**
     * The length is taken from the buffer rather than from the text, so it does not depend on how
     * the content is decoded.
     */
    public int getContentLength() {
        return message.content() != null ? message.content().length() : 0;
    }

    public String getKey() {
        return message.key() != null ? message.key().toString() : null;
    }

    public String getTopic() {
        return message.topic();
    }
}
