package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.utils.Direction;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;

/**
 * Carries from the request phase to the response phase the records of a {@code Produce} request,
 * broken down per topic-partition.
 *
 * <p>When a single topic-partition is added several times, its records and their bytes are summed.</p>
 *
 * <p>One tracker is stored per direction; an instance is not protected against concurrent access.</p>
 */
public class PendingProduceRecords {

    /**
     * Attribute under which the tracker of a direction is stashed between the request and the response
     * of a {@code Produce} call.
     */
    public static String attributeName(Direction direction) {
        // One attribute per direction, so both directions can hold a tracker at the same time, for
        // example "kafka.produce.pending.upstream".
        return "kafka.produce.pending." + direction.name();
    }

    /**
     * Records and bytes of one topic-partition.
     */
    public record Tally(long records, long bytes) {
        Tally plus(long moreRecords, long moreBytes) {
            return new Tally(records + moreRecords, bytes + moreBytes);
        }
    }

    /**
     * Keyed by topic name plus partition through TopicPartition equality, so the request and the
     * response must report the same name.
     */
    private final Map<TopicPartition, Tally> tallies = new HashMap<>();

    /**
     * Blank names become null so that add and get skip them alike; get then returns null and never
     * a tally.
     */
    private static String identify(String topicName) {
        // missing or blank topic names are not tracked
        return (topicName == null || topicName.isBlank()) ? null : topicName;
    }

    /**
     * Adds the records of one topic-partition to the tally.
     */
    public void add(String topicName, int partition, long records, long bytes) {
        String topic = identify(topicName);
        if (topic == null) {
            return;
        }
        // Repeated entries are summed: adding ("t", 0, 3, 100) and then ("t", 0, 2, 50) leaves
        // Tally(5, 150).
        tallies.merge(new TopicPartition(topic, partition), new Tally(records, bytes), (t1, t2) -> t1.plus(t2.records(), t2.bytes()));
    }

    public Tally get(String topicName, int partition) {
        String topic = identify(topicName);
        return topic == null ? null : tallies.get(new TopicPartition(topic, partition));
    }

    public boolean isEmpty() {
        return tallies.isEmpty();
    }
}
