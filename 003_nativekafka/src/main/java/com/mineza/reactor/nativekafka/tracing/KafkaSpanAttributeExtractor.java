/*
 * Turns Kafka protocol traffic into a span kind and string attribute maps for tracing. Three fixed
 * tables keyed by API key supply the span kind, the messaging operation type and the operation
 * name. fromHeader combines two of those tables with the client id. fromRequest and fromResponse
 * cast the body to the class matching the API key, then pull out topics, consumer group, record
 * counts and error names. Each entry point returns its own map, and API keys outside the seven
 * mapped ones get INTERNAL and no request attributes.
 */
package com.mineza.reactor.nativekafka.tracing;

import com.mineza.reactor.nativekafka.utils.KafkaClientId;

import io.opentelemetry.api.trace.SpanKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SyncGroupRequest;

public final class KafkaSpanAttributeExtractor {

    /**
     * Each table is filled once in the static block below and wrapped unmodifiable, so it never
     * changes after class initialisation.
     */
    private static final Map<ApiKeys, SpanKind> SPAN_KINDS;
    private static final Map<ApiKeys, String> OPERATION_TYPES;
    private static final Map<ApiKeys, String> OPERATION_NAMES;

    static {
        Map<ApiKeys, SpanKind> kinds = new EnumMap<>(ApiKeys.class);
        kinds.put(ApiKeys.PRODUCE, SpanKind.PRODUCER);
        kinds.put(ApiKeys.FETCH, SpanKind.CLIENT);
        kinds.put(ApiKeys.JOIN_GROUP, SpanKind.CLIENT);
        kinds.put(ApiKeys.HEARTBEAT, SpanKind.CLIENT);
        kinds.put(ApiKeys.LEAVE_GROUP, SpanKind.CLIENT);
        kinds.put(ApiKeys.OFFSET_COMMIT, SpanKind.CLIENT);
        kinds.put(ApiKeys.SYNC_GROUP, SpanKind.CLIENT);
        SPAN_KINDS = Collections.unmodifiableMap(kinds);

        Map<ApiKeys, String> opTypes = new EnumMap<>(ApiKeys.class);
        // Only three operation types appear: send, receive and settle. Group calls are split
        // between them, with join and sync as receive and heartbeat and leave as send.
        opTypes.put(ApiKeys.PRODUCE, "send");
        opTypes.put(ApiKeys.FETCH, "receive");
        opTypes.put(ApiKeys.OFFSET_COMMIT, "settle");
        opTypes.put(ApiKeys.JOIN_GROUP, "receive");
        opTypes.put(ApiKeys.SYNC_GROUP, "receive");
        opTypes.put(ApiKeys.HEARTBEAT, "send");
        opTypes.put(ApiKeys.LEAVE_GROUP, "send");
        OPERATION_TYPES = Collections.unmodifiableMap(opTypes);

        Map<ApiKeys, String> opNames = new EnumMap<>(ApiKeys.class);
        // Unlike the types, every one of the seven mapped keys gets a distinct operation name.
        opNames.put(ApiKeys.PRODUCE, "send");
        opNames.put(ApiKeys.FETCH, "poll");
        opNames.put(ApiKeys.OFFSET_COMMIT, "commit");
        opNames.put(ApiKeys.JOIN_GROUP, "join");
        opNames.put(ApiKeys.SYNC_GROUP, "sync");
        opNames.put(ApiKeys.HEARTBEAT, "heartbeat");
        opNames.put(ApiKeys.LEAVE_GROUP, "leave");
        OPERATION_NAMES = Collections.unmodifiableMap(opNames);
    }

    private KafkaSpanAttributeExtractor() {}

    public static SpanKind spanKindFor(ApiKeys apiKey) {
        // Keys missing from the table, such as METADATA, get INTERNAL rather than null, so a kind
        // is always returned.
        return SPAN_KINDS.getOrDefault(apiKey, SpanKind.INTERNAL);
    }

    /**
     * Extracts the header-only attributes for an inbound request: the operation type and name mapping
     * plus {@code messaging.client.id}. Body-specific attributes
     * ({@code messaging.destination.name}, {@code messaging.consumer.group.name}, record counts) come
     * from {@link #fromRequest} / {@link #fromResponse} instead.
     */
    public static Map<String, String> fromHeader(ApiKeys apiKey, RequestHeader header) {
        // Sized for the at most three entries this method can add.
        Map<String, String> attrs = new HashMap<>(3);

        // The type and name lookups are independent; for an unmapped key both are absent, and only
        // the client id can appear.
        String opType = OPERATION_TYPES.get(apiKey);
        if (opType != null) {
            attrs.put("messaging.operation.type", opType);
        }

        String opName = OPERATION_NAMES.get(apiKey);
        if (opName != null) {
            attrs.put("messaging.operation.name", opName);
        }

        if (header != null) {
            // The header's client id is passed through KafkaClientId.bound before use; a null or
            // empty result adds no attribute.
            String clientId = KafkaClientId.bound(header.clientId());
            if (clientId != null && !clientId.isEmpty()) {
                attrs.put("messaging.client.id", clientId);
            }
        }
        return attrs;
    }

    /**
     * Extracts body-derived request attributes.
     */
    public static Map<String, String> fromRequest(ApiKeys apiKey, AbstractRequest request) {
        // Treat the result as read-only: the null case, the default case and the group extractors
        // return Map.of values, which reject changes.
        if (request == null) {
            return Map.of();
        }
        // Each cast relies on the request class matching apiKey; a mismatched pair throws
        // ClassCastException.
        return switch (apiKey) {
            case PRODUCE -> extractProduceRequest((ProduceRequest) request);
            case FETCH -> extractFetchRequest((FetchRequest) request);
            case JOIN_GROUP -> extractJoinGroupRequest((JoinGroupRequest) request);
            case HEARTBEAT -> extractHeartbeatRequest((HeartbeatRequest) request);
            case OFFSET_COMMIT -> extractOffsetCommitRequest((OffsetCommitRequest) request);
            case LEAVE_GROUP -> extractLeaveGroupRequest((LeaveGroupRequest) request);
            case SYNC_GROUP -> extractSyncGroupRequest((SyncGroupRequest) request);
            default -> Map.of();
        };
    }

    /**
     * Extracts response attributes (error.type, fetch batch count). When no error type was found in
     * the body, the first error in the response's error counts is used.
     */
    public static Map<String, String> fromResponse(ApiKeys apiKey, AbstractResponse response) {
        // Every non-null path here returns a mutable map, because the error fallback below writes
        // into it. That is why the default branch builds a HashMap rather than using Map.of.
        if (response == null) {
            return Map.of();
        }
        Map<String, String> attrs =
            switch (apiKey) {
                case PRODUCE -> extractProduceResponse((ProduceResponse) response);
                case FETCH -> extractFetchResponse((FetchResponse) response);
                default -> new HashMap<>();
            };
        // An error found in the body takes precedence. The error-count summary fills in only when
        // none was recorded, so a fetch with a partition error keeps that name even if errorCounts
        // lists another.
        if (!attrs.containsKey("error.type")) {
            String errorName = extractFirstError(response);
            if (errorName != null) {
                attrs.put("error.type", errorName);
            }
        }
        return attrs;
    }

    private static String extractFirstError(AbstractResponse response) {
        // NONE entries and zero counts are skipped, so a response holding only NONE yields null.
        // With several errors, the one chosen is whichever the map yields first.
        for (var entry : response.errorCounts().entrySet()) {
            if (entry.getKey() != Errors.NONE && entry.getValue() > 0) {
                return entry.getKey().name();
            }
        }
        return null;
    }

    // ---- Request extractors ----

    private static Map<String, String> extractProduceRequest(ProduceRequest req) {
        Map<String, String> attrs = new HashMap<>();
        var data = req.data();
        StringJoiner topics = new StringJoiner(",");
        int totalRecords = 0;

        // Topic names are joined with commas in request order, so a produce to orders and audit
        // gives 'orders,audit'. A topic listed twice appears twice.
        for (var topicData : data.topicData()) {
            topics.add(topicData.name());
            for (var partition : topicData.partitionData()) {
                // Only MemoryRecords bodies are counted. Other record types and null records add
                // nothing, but the topic name is still recorded.
                if (partition.records() instanceof MemoryRecords mr) {
                    totalRecords += countRecords(mr);
                }
            }
        }

        String topicStr = topics.toString();
        if (!topicStr.isEmpty()) {
            attrs.put("messaging.destination.name", topicStr);
        }
        // A zero total is omitted rather than written as '0', which also covers batches that
        // report no count.
        if (totalRecords > 0) {
            attrs.put("messaging.batch.message_count", String.valueOf(totalRecords));
        }
        return attrs;
    }

    private static Map<String, String> extractFetchRequest(FetchRequest req) {
        Map<String, String> attrs = new HashMap<>();
        StringJoiner topics = new StringJoiner(",");
        // A topic identified only by id appears as 'id:' followed by the UUID. A topic with
        // neither a name nor a non-zero id is dropped entirely.
        for (FetchRequestData.FetchTopic topic : req.data().topics()) {
            String name = topic.topic();
            if (name != null && !name.isEmpty()) {
                topics.add(name);
            } else {
                var id = topic.topicId();
                if (id != null && !Uuid.ZERO_UUID.equals(id)) {
                    topics.add("id:" + id);
                }
            }
        }
        String topicStr = topics.toString();
        if (!topicStr.isEmpty()) {
            attrs.put("messaging.destination.name", topicStr);
        }
        return attrs;
    }

    /**
     * Join, heartbeat, leave and sync requests contribute only the consumer group name, and a null
     * or empty group adds nothing.
     */
    private static Map<String, String> extractJoinGroupRequest(JoinGroupRequest req) {
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            return Map.of("messaging.consumer.group.name", groupId);
        }
        return Map.of();
    }

    private static Map<String, String> extractHeartbeatRequest(HeartbeatRequest req) {
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            return Map.of("messaging.consumer.group.name", groupId);
        }
        return Map.of();
    }

    /**
     * Commit requests carry both the group and the committed topics, so a commit can set both
     * attributes.
     */
    private static Map<String, String> extractOffsetCommitRequest(OffsetCommitRequest req) {
        Map<String, String> attrs = new HashMap<>();
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            attrs.put("messaging.consumer.group.name", groupId);
        }
        StringJoiner topics = new StringJoiner(",");
        for (var topic : req.data().topics()) {
            topics.add(topic.name());
        }
        String topicStr = topics.toString();
        if (!topicStr.isEmpty()) {
            attrs.put("messaging.destination.name", topicStr);
        }
        return attrs;
    }

    private static Map<String, String> extractLeaveGroupRequest(LeaveGroupRequest req) {
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            return Map.of("messaging.consumer.group.name", groupId);
        }
        return Map.of();
    }

    private static Map<String, String> extractSyncGroupRequest(SyncGroupRequest req) {
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            return Map.of("messaging.consumer.group.name", groupId);
        }
        return Map.of();
    }

    // ---- Response extractors ----

    private static Map<String, String> extractProduceResponse(ProduceResponse resp) {
        // Stops at the first partition with a non-zero error code. The inner break leaves the
        // partition loop and the containsKey check leaves the topic loop, so later errors are
        // never inspected.
        Map<String, String> attrs = new HashMap<>();
        for (var topicResp : resp.data().responses()) {
            for (var partResp : topicResp.partitionResponses()) {
                if (partResp.errorCode() != 0) {
                    attrs.put("error.type", Errors.forCode(partResp.errorCode()).name());
                    break;
                }
            }
            if (attrs.containsKey("error.type")) {
                break;
            }
        }
        return attrs;
    }

    private static Map<String, String> extractFetchResponse(FetchResponse resp) {
        Map<String, String> attrs = new HashMap<>();
        int totalRecords = 0;
        for (var topicResp : resp.data().responses()) {
            for (var partResp : topicResp.partitions()) {
                // Unlike produce, this loop keeps going past an error so every partition's records
                // are still counted; only the first error name is kept.
                if (partResp.errorCode() != 0 && !attrs.containsKey("error.type")) {
                    attrs.put("error.type", Errors.forCode(partResp.errorCode()).name());
                }
                if (partResp.records() instanceof MemoryRecords mr) {
                    totalRecords += countRecords(mr);
                }
            }
        }
        if (totalRecords > 0) {
            attrs.put("messaging.batch.message_count", String.valueOf(totalRecords));
        }
        // The top-level fetch error is consulted only when no partition reported one, so a
        // partition error outranks a whole-response error.
        if (!attrs.containsKey("error.type") && resp.data().errorCode() != 0) {
            attrs.put("error.type", Errors.forCode(resp.data().errorCode()).name());
        }
        return attrs;
    }

    /**
     * Sums the per-batch counts. A batch whose count is unknown (countOrNull returns null)
     * contributes zero instead of being read record by record.
     */
    private static int countRecords(MemoryRecords records) {
        int count = 0;
        for (MutableRecordBatch batch : records.batches()) {
            Integer c = batch.countOrNull();
            if (c != null) {
                count += c;
            }
        }
        return count;
    }
}
