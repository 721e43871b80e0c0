package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.ConsumerGroupHeartbeatResponseData;

/**
 * Owner of the gw's virtual KIP-848 (ConsumerGroup) membership records.
 *
 * <p>Pure data plumbing: the handler decides when to bootstrap, persist a
 * steady-state heartbeat result, or evict; this manager turns the
 * per-cluster {@link ConsumerGroupHeartbeatResponseData} into
 * {@link ConsumerGroupMembership.ShadowBinding}s and stores them.</p>
 *
 * <p><b>Epoch logic.</b> At bootstrap the gw epoch starts at 0. At steady
 * state the merged assignment of all shadows is compared with the
 * previously-persisted one; the gw epoch is bumped by 1 only when it
 * differs.</p>
 */
class ConsumerGroupShadowMembershipManager {

    private final ConsumerGroupMultiplexStore store;

    ConsumerGroupShadowMembershipManager(ConsumerGroupMultiplexStore store) {
        this.store = store;
    }

    /**
     * Look up the persisted membership for this {@code apiId} +
     * {@code clientGroupId} + {@code clientMemberId}, or empty.
     */
    Maybe<ConsumerGroupMembership> find(String apiId, String clientGroupId, String clientMemberId) {
        return store.rxGet(apiId, clientGroupId, clientMemberId);
    }

    /**
     * Remove the persisted membership for this client identity (if any).
     */
    Completable evict(String apiId, String clientGroupId, String clientMemberId) {
        return store.rxRemove(apiId, clientGroupId, clientMemberId);
    }

    /**
     * Persist a freshly-issued gw identity after a bootstrap heartbeat
     * fan-out. {@code virtualMemberEpoch} starts at {@code 1}, a joined
     * member's first epoch (0 only ever asks to join), regardless of the
     * shadows' epochs, and per-shadow {@code ShadowBinding}s are keyed by
     * {@code clusterIndex}.
     */
    Single<ConsumerGroupMembership> persistBootstrap(String apiId, String clientGroupId,
                                                     String virtualMemberId,
                                                     Map<Integer, ConsumerGroupHeartbeatResponseData> perCluster) {
        // If perCluster is empty, the ConsumerGroupMembership constructor throws
        // IllegalArgumentException. That exception comes directly from this method, not as a
        // Single error.
        Map<Integer, ConsumerGroupMembership.ShadowBinding> bindings = new LinkedHashMap<>();
        for (Map.Entry<Integer, ConsumerGroupHeartbeatResponseData> entry : perCluster.entrySet()) {
            ConsumerGroupHeartbeatResponseData rd = entry.getValue();
            bindings.put(entry.getKey(), new ConsumerGroupMembership.ShadowBinding(
                rd.memberId(),
                rd.memberEpoch(),
                extractAssignment(rd.assignment(), Map.of())));
        }
        ConsumerGroupMembership membership = new ConsumerGroupMembership(virtualMemberId, 1, bindings);
        // The membership is emitted only after the store write completes. A store failure becomes
        // the Single's error.
        return store.rxPut(apiId, clientGroupId, membership).andThen(Single.just(membership));
    }

    /**
     * Persist the result of a steady-state (post-bootstrap) heartbeat fan-out.
     * Updates each cluster's {@link ConsumerGroupMembership.ShadowBinding} with
     * the latest {@code memberId} (or the previous one when the response
     * carries none), the latest {@code memberEpoch} and the assignment the
     * cluster shipped back (or the previous one when the response carries
     * no assignment).
     *
     * <p>Bumps {@link ConsumerGroupMembership#virtualMemberEpoch()} by 1 only
     * when the merged assignment over all clusters differs from the
     * previously-persisted one; otherwise the epoch carries over.</p>
     */
    Single<ConsumerGroupMembership> persistSteadyState(String apiId, String clientGroupId,
                                                       ConsumerGroupMembership previous,
                                                       Map<Integer, ConsumerGroupHeartbeatResponseData> perCluster) {
        Map<Integer, ConsumerGroupMembership.ShadowBinding> bindings = new LinkedHashMap<>();
        // Only clusters present in perCluster are kept. A cluster in previous but missing from
        // this fan-out is dropped, and its assignment leaves the merged comparison below.
        for (Map.Entry<Integer, ConsumerGroupHeartbeatResponseData> entry : perCluster.entrySet()) {
            int cluster = entry.getKey();
            ConsumerGroupHeartbeatResponseData rd = entry.getValue();
            // prev is null for a cluster that previous did not contain.
            ConsumerGroupMembership.ShadowBinding prev = previous.shadowsByCluster().get(cluster);
            // Prefer the wire value when present and fall back to whatever
            // the previous binding had.
            String memberId = (rd.memberId() != null && !rd.memberId().isEmpty())
                ? rd.memberId()
                : (prev != null ? prev.shadowMemberId() : "");
            Map<Uuid, List<Integer>> prevAssignment = prev != null ? prev.assignment() : Map.of();
            // A null assignment keeps prevAssignment. An assignment that is present but has no
            // topic partitions clears it to empty.
            Map<Uuid, List<Integer>> assignment = extractAssignment(rd.assignment(), prevAssignment);
            bindings.put(cluster, new ConsumerGroupMembership.ShadowBinding(
                memberId, rd.memberEpoch(), assignment));
        }
        Map<Uuid, List<Integer>> oldMerged = mergeShadowAssignments(previous.shadowsByCluster());
        Map<Uuid, List<Integer>> newMerged = mergeShadowAssignments(bindings);
        // Partition lists are sorted in extractAssignment, so a reordered response does not bump
        // the epoch. Example at epoch 3 with {T1:[0,1]}: a reply of [1,0] keeps epoch 3, while
        // [0,1,2] gives epoch 4.
        int newEpoch = oldMerged.equals(newMerged)
            ? previous.virtualMemberEpoch()
            : previous.virtualMemberEpoch() + 1;
        ConsumerGroupMembership updated = new ConsumerGroupMembership(
            previous.virtualMemberId(),
            newEpoch,
            bindings);
        return store.rxPut(apiId, clientGroupId, updated).andThen(Single.just(updated));
    }

    /**
     * Mint a fresh gw {@code virtualMemberId} of the form {@code "gw-" + UUID}.
     */
    static String generateVirtualMemberId() {
        return "gw-" + UUID.randomUUID();
    }

    /**
     * Pull the topicId-keyed, sorted partition lists out of a heartbeat
     * response assignment. A missing assignment yields {@code fallback};
     * an assignment without topic partitions yields an empty map.
     */
    private static Map<Uuid, List<Integer>> extractAssignment(
            ConsumerGroupHeartbeatResponseData.Assignment assignment,
            Map<Uuid, List<Integer>> fallback) {
        if (assignment == null) {
            return fallback;
        }
        // A null or empty topicPartitions means "nothing assigned", not "unchanged". Only a null
        // assignment falls back to the previous value.
        if (assignment.topicPartitions() == null || assignment.topicPartitions().isEmpty()) {
            return Map.of();
        }
        Map<Uuid, List<Integer>> out = new LinkedHashMap<>(assignment.topicPartitions().size());
        for (ConsumerGroupHeartbeatResponseData.TopicPartitions entry : assignment.topicPartitions()) {
            // The partitions are copied before sorting, so the response's own list is never
            // reordered. A null partition list becomes an empty one.
            List<Integer> partitions = entry.partitions() != null
                ? new ArrayList<>(entry.partitions())
                : new ArrayList<>();
            Collections.sort(partitions);
            // If a topicId appears twice in the response, the later entry replaces the earlier
            // one.
            out.put(entry.topicId(), partitions);
        }
        return out;
    }

    /**
     * Flatten {@code shadowsByCluster[*].assignment} into a single
     * {@code Uuid → [partitions]} map, used for the epoch-bump comparison
     * between previous and new state.
     */
    private static Map<Uuid, List<Integer>> mergeShadowAssignments(
            Map<Integer, ConsumerGroupMembership.ShadowBinding> shadows) {
        // The result is only compared with equals, so using a HashMap here has no ordering effect.
        // If a topic id appears in several shadows, only one shadow's list ends up in the merged
        // map.
        Map<Uuid, List<Integer>> merged = new HashMap<>();
        for (ConsumerGroupMembership.ShadowBinding shadow : shadows.values()) {
            merged.putAll(shadow.assignment());
        }
        return merged;
    }
}
