/*
 * Wraps one record and its topic partition behind the message API that policies use. Key and
 * content are copied from the record when the message is built, and headers are copied into a map
 * on first access. Each setter records which part it replaced, so the response can decide whether
 * to rebuild the records. The record itself is left untouched and is kept for its offset and
 * timestamp.
 */
package com.mineza.reactor.nativekafka.context;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.record.Record;

/**
 * A Kafka record of a topic partition seen as a message. Its parts are read from the record on first use, and each
 * part set by a policy is marked as changed.
 */
public class DefaultKafkaMessage implements KafkaMessage, KafkaMessageInternal {

    private final Record record;
    private final TopicPartition topicPartition;
    /**
     * Free-form per-message data for policies; it starts empty and is never filled from the
     * record.
     */
    private final Map<String, Object> metadata = new HashMap<>();
    private Buffer key;
    private Buffer content;
    private Map<String, Buffer> headers;
    /**
     * The setters set these flags even when the new value equals the old one, and nothing resets
     * them.
     */
    private boolean keyChanged;
    private boolean contentChanged;
    private boolean headersChanged;

    public DefaultKafkaMessage(Record record, TopicPartition topicPartition) {
        this.record = record;
        this.topicPartition = topicPartition;
        this.key = toBuffer(record.key());
        // A null key or value stays null rather than becoming an empty buffer.
        this.content = toBuffer(record.value());
    }

    @Override
    public Buffer key() {
        return key;
    }

    @Override
    public KafkaMessage key(Buffer key) {
        this.key = key;
        this.keyChanged = true;
        return this;
    }

    @Override
    public Buffer content() {
        return content;
    }

    @Override
    public KafkaMessage content(Buffer content) {
        this.content = content;
        this.contentChanged = true;
        return this;
    }

    @Override
    public Map<String, Buffer> recordHeaders() {
        if (headers == null) {
            // The LinkedHashMap keeps the record's header order. A repeated header key keeps only
            // its last value, in the position of its first occurrence.
            headers = new LinkedHashMap<>();
            for (Header header : record.headers()) {
                headers.put(header.key(), header.value() == null ? null : Buffer.buffer(header.value()));
            }
        }
        return headers;
    }

    @Override
    public KafkaMessage putRecordHeader(String name, Buffer value) {
        // The record headers are loaded first, so the new header is added to them rather than
        // replacing them all. An existing name keeps its position and takes the new value.
        recordHeaders().put(name, value);
        this.headersChanged = true;
        return this;
    }

    @Override
    public boolean error() {
        // Record-backed messages never carry an error.
        return false;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public long timestamp() {
        return record.timestamp();
    }

    @Override
    public String topic() {
        return topicPartition.topic();
    }

    @Override
    public int indexPartition() {
        return topicPartition.partition();
    }

    @Override
    public boolean hasChanged() {
        return keyChanged || contentChanged || headersChanged;
    }

    @Override
    public boolean hasKeyChanged() {
        return keyChanged;
    }

    @Override
    public boolean hasContentChanged() {
        return contentChanged;
    }

    @Override
    public boolean hasHeadersChanged() {
        return headersChanged;
    }

    @Override
    public Record kafkaRecord() {
        return record;
    }

    private static Buffer toBuffer(ByteBuffer bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] copy = new byte[bytes.remaining()];
        // Reads from a duplicate so that the record buffer's position and limit stay unchanged,
        // and copies exactly the remaining bytes.
        bytes.duplicate().get(copy);
        return Buffer.buffer(copy);
    }
}
