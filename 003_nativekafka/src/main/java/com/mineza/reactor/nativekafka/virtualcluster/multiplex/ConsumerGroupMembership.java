package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.Uuid;

/**
 * Gateway-side KIP-848 (ConsumerGroup) state for a given
 * {@code (apiId, clientGroupId, clientMemberId)}.
 *
 * <p>Sibling of {@link MultiplexMembership}, which holds the classic
 * (JoinGroup/SyncGroup) state. Here each cluster's shadow carries a
 * {@code memberEpoch} plus the assignment the shadow granted.</p>
 *
 * <p>{@link ShadowBinding} is serialized through
 * {@link SerializedShadowBinding}, which stores the {@link Uuid} topic
 * keys as strings ({@link Uuid#toString()} / {@link Uuid#fromString}).</p>
 *
 * @param virtualMemberId    gw-minted member id.
 * @param virtualMemberEpoch gw-side epoch; starts at 1 and is bumped when
 *                           the merged shadow assignment changes.
 * @param shadowsByCluster   per-cluster shadow binding; must not be empty.
 */
public record ConsumerGroupMembership(
    String virtualMemberId,
    int virtualMemberEpoch,
    Map<Integer, ShadowBinding> shadowsByCluster) implements Serializable {

    /**
     * The checks below run on the caller's map before it is copied. A null key or value is
     * reported with its cluster index instead of failing inside Map.copyOf.
     */
    public ConsumerGroupMembership {
        Objects.requireNonNull(virtualMemberId, "virtualMemberId");
        Objects.requireNonNull(shadowsByCluster, "shadowsByCluster");
        // An empty map is rejected here, so every stored membership names at least one cluster.
        if (shadowsByCluster.isEmpty()) {
            throw new IllegalArgumentException(
                "ConsumerGroupMembership requires at least one shadow binding — a member of zero clusters is meaningless in MESH");
        }
        shadowsByCluster.forEach((clusterIndex, binding) -> {
            // A cluster index must be non-null and at least 0.
            if (clusterIndex == null || clusterIndex < 0) {
                throw new IllegalArgumentException("invalid cluster index in shadowsByCluster: " + clusterIndex);
            }
            if (binding == null) {
                throw new IllegalArgumentException("ShadowBinding is null for cluster " + clusterIndex);
            }
        });
        // Map.copyOf makes the field unmodifiable and detached from the caller's map. Its
        // iteration order is unspecified, so do not rely on the caller's insertion order.
        shadowsByCluster = Map.copyOf(shadowsByCluster);
    }

    /**
     * One cluster's view of this consumer's identity on its shadow.
     *
     * @param shadowMemberId    cluster-minted member id.
     * @param shadowMemberEpoch cluster-side epoch on this shadow.
     * @param assignment        TopicId → [partitions] the shadow
     *                          currently grants this member.
     */
    public record ShadowBinding(
        String shadowMemberId,
        int shadowMemberEpoch,
        Map<Uuid, List<Integer>> assignment) implements Serializable {

        /**
         * Deserialized bindings also pass through this constructor, via
         * SerializedShadowBinding.readResolve, so they get the same null checks and copy.
         */
        public ShadowBinding {
            Objects.requireNonNull(shadowMemberId, "shadowMemberId");
            Objects.requireNonNull(assignment, "assignment");
            // This is a deep copy. Each partition list is copied too, so mutating the caller's
            // lists later cannot change the record.
            assignment = copyAssignment(assignment);
        }

        // Java serialization sees the SerializedShadowBinding envelope
        // instead of this record class.
        private Object writeReplace() {
            // A LinkedHashMap keeps the topic order of the assignment in the serialized form.
            Map<String, List<Integer>> serialized = new LinkedHashMap<>(assignment.size());
            assignment.forEach((topicId, partitions) -> serialized.put(topicId.toString(), partitions));
            return new SerializedShadowBinding(shadowMemberId, shadowMemberEpoch, serialized);
        }

        private static Map<Uuid, List<Integer>> copyAssignment(Map<Uuid, List<Integer>> source) {
            if (source.isEmpty()) {
                // An empty assignment becomes Map.of(). Map equality compares contents only, so
                // this still equals any other empty map.
                return Map.of();
            }
            LinkedHashMap<Uuid, List<Integer>> deep = new LinkedHashMap<>(source.size());
            source.forEach((topicId, partitions) -> {
                Objects.requireNonNull(topicId, "topicId");
                Objects.requireNonNull(partitions, "partitions for topicId " + topicId);
                // List.copyOf rejects null partition entries, so a list containing null throws
                // here.
                deep.put(topicId, List.copyOf(partitions));
            });
            return Collections.unmodifiableMap(deep);
        }
    }

    /**
     * Serialization form of {@link ShadowBinding} where the {@link Uuid}
     * keys are converted to {@code String} via {@link Uuid#toString()}.
     * {@link #readResolve()} reconstitutes via {@link Uuid#fromString}.
     */
    public record SerializedShadowBinding(
        String shadowMemberId,
        int shadowMemberEpoch,
        Map<String, List<Integer>> assignment) implements Serializable {

        /**
         * This rebuilds the binding through the ShadowBinding constructor, which re-applies its
         * null checks and deep copy. A topic-id string that Uuid.fromString cannot parse makes
         * deserialization fail.
         */
        private Object readResolve() {
            Map<Uuid, List<Integer>> resolved = new LinkedHashMap<>(assignment.size());
            assignment.forEach((topicId, partitions) -> resolved.put(Uuid.fromString(topicId), partitions));
            return new ShadowBinding(shadowMemberId, shadowMemberEpoch, resolved);
        }
    }
}
