package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.RangeAssignor;
import org.apache.kafka.clients.consumer.RoundRobinAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.message.SyncGroupRequestData;

/**
 * Per-shadow-group assignment for multiplex consumer groups.
 *
 * <p>Partitions each subscribed topic across the group members, producing one assignment per
 * member id. Supported protocols: {@code "range"} and {@code "roundrobin"}.
 */
public final class ShadowGroupAssignor {

    static final String RANGE_PROTOCOL_NAME = "range";
    static final String ROUNDROBIN_PROTOCOL_NAME = "roundrobin";

    private ShadowGroupAssignor() {}

    /**
     * Only these two names count as supported. assign() itself treats every other name as "range".
     */
    public static boolean supports(String protocolName) {
        return RANGE_PROTOCOL_NAME.equals(protocolName) || ROUNDROBIN_PROTOCOL_NAME.equals(protocolName);
    }

    /**
     * Subscribed topic names per member id from the shadow group's JoinGroup metadata.
     *
     * <p>Decoding uses Kafka's {@link ConsumerProtocol} subscription schema.
     *
     * <p>If <em>any</em> member's metadata is missing, empty or cannot be decoded, the whole map
     * is discarded and an empty map is returned.
     */
    public static Map<String, List<String>> subscribedTopicsByMember(Map<String, byte[]> metadataByMember) {
        final Map<String, List<String>> topicsByMember = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : metadataByMember.entrySet()) {
            byte[] metadata = entry.getValue();
            // All or nothing: one member with missing or empty metadata drops the whole map, and
            // assign() then returns no assignments.
            if (metadata == null || metadata.length == 0) {
                return Map.of();
            }
            try {
                ConsumerPartitionAssignor.Subscription subscription = ConsumerProtocol.deserializeSubscription(
                    ByteBuffer.wrap(metadata)
                );
                topicsByMember.put(entry.getKey(), List.copyOf(subscription.topics()));
            } catch (Exception e) {
                // A decode failure for any single member also drops every member's topics.
                return Map.of();
            }
        }
        return topicsByMember;
    }

    /**
     * Computes a per-member assignment for one shadow group.
     *
     * @param protocolName    {@code "roundrobin"}; anything else uses {@code "range"}
     * @param topicsByMember  subscribed topic names per member id
     * @param partitionCounts partition count per topic; topics missing here get no partitions
     */
    public static List<SyncGroupRequestData.SyncGroupRequestAssignment> assign(
        String protocolName,
        Map<String, List<String>> topicsByMember,
        Map<String, Integer> partitionCounts
    ) {
        // With no members there is nothing to assign, and the Kafka assignor is never called.
        if (topicsByMember.isEmpty()) {
            return List.of();
        }
        final Map<String, ConsumerPartitionAssignor.Subscription> subscriptions = new HashMap<>();
        topicsByMember.forEach((memberId, topics) ->
            subscriptions.put(memberId, new ConsumerPartitionAssignor.Subscription(topics))
        );
        final ConsumerPartitionAssignor.GroupSubscription groupSubscription =
            new ConsumerPartitionAssignor.GroupSubscription(subscriptions);
        // Any name other than "roundrobin", including null and unsupported names, falls back to
        // range.
        final ConsumerPartitionAssignor assignor = ROUNDROBIN_PROTOCOL_NAME.equals(protocolName)
            ? new RoundRobinAssignor()
            : new RangeAssignor();
        // Runs Kafka's own client-side assignor against the synthetic cluster below, so each
        // member gets what a plain consumer group would assign it.
        final ConsumerPartitionAssignor.GroupAssignment groupAssignment = assignor.assign(
            clusterOf(subscribedTopics(topicsByMember), partitionCounts),
            groupSubscription
        );
        final List<SyncGroupRequestData.SyncGroupRequestAssignment> encoded = new ArrayList<>(
            groupAssignment.groupAssignment().size()
        );
        groupAssignment
            .groupAssignment()
            .forEach((memberId, assignment) -> encoded.add(
                new SyncGroupRequestData.SyncGroupRequestAssignment()
                    .setMemberId(memberId)
                    .setAssignment(serialize(assignment))
            ));
        return encoded;
    }

    private static Set<String> subscribedTopics(Map<String, List<String>> topicsByMember) {
        final Set<String> topics = new HashSet<>();
        topicsByMember.values().forEach(topics::addAll);
        return topics;
    }

    /** Builds a synthetic cluster view of the shadow group's topics using the supplied partition counts. */
    private static Cluster clusterOf(Set<String> topics, Map<String, Integer> partitionCounts) {
        // One placeholder node fills the leader, replica and in-sync fields that PartitionInfo
        // requires. Only the topic and partition numbers feed the assignment.
        final Node node = new Node(0, "gateway", 0);
        final List<PartitionInfo> partitions = new ArrayList<>();
        for (String topic : topics) {
            // A topic absent from partitionCounts, or with a count of 0, adds no partitions. A
            // count of 3 adds partitions 0, 1 and 2.
            final int count = partitionCounts.getOrDefault(topic, 0);
            for (int partition = 0; partition < count; partition++) {
                partitions.add(new PartitionInfo(topic, partition, node, new Node[] { node }, new Node[] { node }));
            }
        }
        return new Cluster("shadow-group-assignment", List.of(node), partitions, Set.of(), Set.of());
    }

    private static byte[] serialize(ConsumerPartitionAssignor.Assignment assignment) {
        final ByteBuffer encoded = ConsumerProtocol.serializeAssignment(assignment);
        // Copies only the bytes between position and limit, not the whole backing array.
        final byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }
}
