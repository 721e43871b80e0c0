/*
 * Turns a gateway KafkaMessage into a Kafka SimpleRecord for writing. A message that wraps an
 * untouched Kafka record is copied straight from that record. A wrapped message that changed takes
 * each of key, content and headers from the message only if that part changed, and otherwise
 * reuses the record's part. Any other message builds all three from its own key, content and
 * headers.
 */
package com.mineza.reactor.nativekafka.context.utils;

import com.mineza.reactor.nativekafka.context.KafkaMessageInternal;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.record.SimpleRecord;

public final class RecordAdapter {

    public static SimpleRecord toRecord(KafkaMessage message) {
        // Fast path: with no changes, key, value, headers and timestamp all come from the original
        // record.
        if ((message instanceof KafkaMessageInternal kafkaMessageInternal) && !kafkaMessageInternal.hasChanged()) {
            return new SimpleRecord(kafkaMessageInternal.kafkaRecord());
        }
        final ByteBuffer keyValue;
        final ByteBuffer contentValue;
        final Header[] kafkaHeaders;
        if (message instanceof KafkaMessageInternal kafkaMessageInternal) {
            // If the key was changed to null, the new record has a null key rather than the
            // original key.
            keyValue = kafkaMessageInternal.hasKeyChanged() ? (message.key() != null ? message.key().getNativeBuffer().nioBuffer() : null) : kafkaMessageInternal.kafkaRecord().key();
            contentValue = kafkaMessageInternal.hasContentChanged() ? (message.content() != null ? message.content().getNativeBuffer().nioBuffer() : null) : kafkaMessageInternal.kafkaRecord().value();
            kafkaHeaders =
                    kafkaMessageInternal.hasHeadersChanged() ?
                            toHeaders(message.recordHeaders()) : kafkaMessageInternal.kafkaRecord().headers();
        } else {
            // With no backing record there is nothing to reuse, so every field comes from the
            // message.
            keyValue = message.key() != null ? message.key().getNativeBuffer().nioBuffer() : null;
            contentValue = message.content() != null ? message.content().getNativeBuffer().nioBuffer() : null;
            kafkaHeaders = toHeaders(message.recordHeaders());
        }

        return new SimpleRecord(
                message.timestamp(),
                keyValue,
                contentValue,
                kafkaHeaders
        );
    }

    /**
     * Builds one RecordHeader per map entry; the header name is turned into bytes through
     * Buffer.buffer.
     */
    private static Header[] toHeaders(Map<String, Buffer> recordHeaders) {
        return recordHeaders
                .entrySet()
                .stream()
                .map(h -> {
                    ByteBuffer keyBuffer = Buffer.buffer(h.getKey()).getNativeBuffer().nioBuffer();
                    ByteBuffer valueBuffer = h.getValue().getNativeBuffer().nioBuffer();
                    return new RecordHeader(keyBuffer, valueBuffer);
                })
                .toArray(Header[]::new);
    }
}
