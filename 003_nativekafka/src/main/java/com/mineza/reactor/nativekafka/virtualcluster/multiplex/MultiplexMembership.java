package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A multi-backend-aware member's runtime identity.
 *
 * <ul>
 *   <li>{@link #clientMemberId()} is the member id the gateway returned to the
 *       multi-backend-aware client.</li>
 *   <li>{@link #clientGenerationId()} is the generation the client sees; per-shadow
 *       generation lives in {@link #shadowsByCluster()}.</li>
 *   <li>{@link #shadowsByCluster()} maps each cluster the member is bound to → the shadow
 *       identity the gateway joined to that cluster. It must hold at least one binding.</li>
 * </ul>
 *
 * @param clientMemberId      the member id the multi-aware client knows
 * @param clientGenerationId  the generation the client knows
 * @param shadowsByCluster    cluster index → shadow identity the gateway joined to that
 *                            cluster
 * @param assignedPartitionCounts per-topic partition count assigned to this member;
 *                               empty when unknown
 * @param unresolvedTopics    topics not resolved for this member; empty when none
 */
public record MultiplexMembership(
        String clientMemberId,
        int clientGenerationId,
        Map<Integer, ShadowBinding> shadowsByCluster,
        Map<String, Integer> assignedPartitionCounts,
        Set<String> unresolvedTopics) implements Serializable {

    /** Creates a membership with no partition counts and no unresolved topics. */
    public MultiplexMembership(String clientMemberId, int clientGenerationId, Map<Integer, ShadowBinding> shadowsByCluster) {
        this(clientMemberId, clientGenerationId, shadowsByCluster, Map.of(), Set.of());
    }

    /** Creates a membership with partition counts but no unresolved topics. */
    public MultiplexMembership(String clientMemberId, int clientGenerationId, Map<Integer, ShadowBinding> shadowsByCluster, Map<String, Integer> assignedPartitionCounts) {
        this(clientMemberId, clientGenerationId, shadowsByCluster, assignedPartitionCounts, Set.of());
    }

    public MultiplexMembership {
        // Null collections become empty. Map.copyOf and Set.copyOf return unmodifiable copies and
        // reject null keys, values and elements.
        assignedPartitionCounts = assignedPartitionCounts == null ? Map.of() : Map.copyOf(assignedPartitionCounts);
        unresolvedTopics = unresolvedTopics == null ? Set.of() : Set.copyOf(unresolvedTopics);
        Objects.requireNonNull(clientMemberId, "clientMemberId");
        Objects.requireNonNull(shadowsByCluster, "shadowsByCluster");
        // A stored member always has at least one binding. The leave handler relies on this, so a
        // known member always yields a shadow call.
        if (shadowsByCluster.isEmpty()) {
            throw new IllegalArgumentException(
                    "MultiplexMembership requires at least one shadow binding — a member of zero clusters is meaningless in MESH");
        }
        shadowsByCluster.forEach((clusterIndex, binding) -> {
            // This is checked before Map.copyOf so a null key raises IllegalArgumentException
            // instead of the NullPointerException from copyOf.
            if (clusterIndex == null || clusterIndex < 0) {
                throw new IllegalArgumentException("invalid cluster index in shadowsByCluster: " + clusterIndex);
            }
            if (binding == null) {
                throw new IllegalArgumentException("ShadowBinding is null for cluster " + clusterIndex);
            }
            // ShadowBinding accepts a null shadowMemberId, so it is refused here.
            if (binding.shadowMemberId() == null) {
                throw new IllegalArgumentException("ShadowBinding.shadowMemberId is null for cluster " + clusterIndex);
            }
        });
        // The copy is taken after validation, so later changes to the caller's map do not reach
        // this record.
        shadowsByCluster = Map.copyOf(shadowsByCluster);
    }

    /** Returns a copy with {@link #assignedPartitionCounts()} replaced. */
    public MultiplexMembership withAssignedPartitionCounts(Map<String, Integer> counts) {
        // This goes through the canonical constructor, so counts is copied and null becomes empty.
        return new MultiplexMembership(clientMemberId, clientGenerationId, shadowsByCluster, counts, unresolvedTopics);
    }

    /**
     * Shadow identity inside one cluster.
     *
     * @param shadowLeader        true if this shadow is the group leader on this cluster
     * @param protocolName        the assignment protocol of this shadow; null for followers
     *                            built with the short constructor
     * @param leaderSubscriptions subscriptions keyed by shadow member id, valued by topic
     *                            list. Empty for follower shadows.
     */
    public record ShadowBinding(
            String shadowMemberId,
            int shadowGenerationId,
            boolean shadowLeader,
            String protocolName,
            Map<String, List<String>> leaderSubscriptions) implements Serializable {
        public ShadowBinding {
            // Normalizing to empty lets isFromAnOlderShape call isEmpty without a null check.
            leaderSubscriptions = leaderSubscriptions == null ? Map.of() : Map.copyOf(leaderSubscriptions);
        }

        /**
         * Follower constructor. Equivalent to
         * {@code new ShadowBinding(id, gen, false, null, Map.of())}.
         */
        public ShadowBinding(String shadowMemberId, int shadowGenerationId) {
            this(shadowMemberId, shadowGenerationId, false, null, Map.of());
        }

        /** @return true when this shadow acted as the group leader on its cluster. */
        public boolean isShadowLeader() {
            return shadowLeader;
        }

        /**
         * @return true when this binding is not flagged leader but carries
         * leader-only data.
         */
        public boolean isFromAnOlderShape() {
            // This is true only for a non-leader with subscriptions. A leader with no
            // subscriptions returns false.
            return !shadowLeader && !leaderSubscriptions.isEmpty();
        }
    }
}
