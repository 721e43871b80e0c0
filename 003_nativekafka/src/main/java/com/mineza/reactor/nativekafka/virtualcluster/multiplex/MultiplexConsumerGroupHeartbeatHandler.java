package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.ConsumerGroupHeartbeatRequestData;
import org.apache.kafka.common.message.ConsumerGroupHeartbeatResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Multiplex handler for {@link ApiKeys#CONSUMER_GROUP_HEARTBEAT} (KIP-848).
 *
 * <p>Five RPC modes drive the implementation:
 * <ul>
 *   <li><b>Bootstrap</b> ({@code memberId} empty)
 *       fan-outs to every cluster with subscription, mints a virtual memberId,
 *       persists a fresh {@link ConsumerGroupMembership}.</li>
 *   <li><b>Steady-state</b> (known {@code memberId} + matching {@code memberEpoch})
 *       fan-outs with whatever subscription / assignment the client supplies,
 *       refreshes shadow bindings + the merged blob.</li>
 *   <li><b>Leave</b> ({@code memberEpoch == -1} or {@code -2}) sends each shadow
 *       a leave request (empty subscription + empty topicPartitions), then drops the
 *       membership doc and echoes a leave ack to the client.</li>
 *   <li><b>Stale clientMemberId</b> — no membership doc → client
 *       {@code UNKNOWN_MEMBER_ID}.</li>
 *   <li><b>Stale clientMemberEpoch</b> — mismatch → evict + client
 *       {@code FENCED_MEMBER_EPOCH}.</li>
 * </ul>
 *
 * <p>Error reduction order (worst-first): {@code FENCED_MEMBER_EPOCH}
 * &gt; {@code UNKNOWN_MEMBER_ID} &gt; {@code UNRELEASED_INSTANCE_ID} &gt;
 * {@code COORDINATOR_NOT_AVAILABLE} / {@code NOT_COORDINATOR} /
 * {@code COORDINATOR_LOAD_IN_PROGRESS} &gt; other non-zero. On steady-state, when the
 * reduced error is fenced/unknown the membership is also evicted before the error is
 * surfaced.
 *
 * <p>Membership state (virtual memberId / memberEpoch / shadow refs / merged
 * assignment) lives in the {@link ConsumerGroupShadowMembershipManager} — this
 * handler is stateless across calls.
 */
public class MultiplexConsumerGroupHeartbeatHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexConsumerGroupHeartbeatHandler.class);

    private final ConsumerGroupShadowMembershipManager membershipManager;
    private final TopicClusterIndexService topicClusterIndex;
    private final Duration shadowHeartbeatTimeout;

    public MultiplexConsumerGroupHeartbeatHandler(
        ConsumerGroupMultiplexStore store,
        TopicClusterIndexService topicClusterIndex,
        Duration shadowHeartbeatTimeout
    ) {
        // Each handler owns its own manager over the shared store. All membership state lives in
        // the store, not in this handler.
        this.membershipManager = new ConsumerGroupShadowMembershipManager(store);
        this.topicClusterIndex = topicClusterIndex;
        this.shadowHeartbeatTimeout = shadowHeartbeatTimeout;
    }

    public Single<ConsumerGroupHeartbeatResponseData> handle(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        ConsumerGroupHeartbeatRequestData data = request.data();
        String clientGroupId = data.groupId();
        String clientMemberId = data.memberId();
        short version = request.version();

        // The empty-memberId test runs before the leave-epoch test, so a request without a
        // memberId always takes the bootstrap path, whatever its epoch.
        boolean bootstrap = clientMemberId == null || clientMemberId.isEmpty();
        if (bootstrap) {
            return handleBootstrap(execCtx, data, version, apiId, clientGroupId, sender);
        }
        if (isLeaveEpoch(data.memberEpoch())) {
            return handleLeave(execCtx, data, version, apiId, clientGroupId, clientMemberId, sender);
        }
        // Turning the Maybe into a Single of Optional lets a missing membership reach
        // handleKnownMember as null, which answers UNKNOWN_MEMBER_ID instead of completing empty.
        return membershipManager
            .find(apiId, clientGroupId, clientMemberId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(maybeMembership ->
                handleKnownMember(execCtx, data, version, apiId, clientGroupId, clientMemberId, maybeMembership.orElse(null), sender)
            );
    }

    /**
     * Known-member path: client itself produced both {@code memberId} and
     * {@code memberEpoch}; we look up the membership and either reject or fan out
     * to refresh + persist.
     */
    private Single<ConsumerGroupHeartbeatResponseData> handleKnownMember(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        ConsumerGroupMembership membership,
        ClusterRequestSender sender
    ) {
        if (membership == null) {
            // Unknown memberId — client has to bootstrap again.
            execCtx
                .withLogger(log)
                .debug(
                    "ConsumerGroupHeartbeat for group '{}' member '{}' on api '{}' has no multiplex membership; replying UNKNOWN_MEMBER_ID",
                    clientGroupId,
                    clientMemberId,
                    apiId
                );
            return Single.just(errorResponse(Errors.UNKNOWN_MEMBER_ID));
        }
        // The client's epoch must equal the stored virtual epoch exactly. Any mismatch, higher or
        // lower, evicts before replying.
        if (data.memberEpoch() != membership.virtualMemberEpoch()) {
            // Stale epoch → evict + FENCED.
            execCtx
                .withLogger(log)
                .debug(
                    "ConsumerGroupHeartbeat for group '{}' member '{}' carries epoch {} but membership is at {}; replying FENCED_MEMBER_EPOCH",
                    clientGroupId,
                    clientMemberId,
                    data.memberEpoch(),
                    membership.virtualMemberEpoch()
                );
            return membershipManager
                .evict(apiId, clientGroupId, clientMemberId)
                .andThen(Single.just(errorResponse(Errors.FENCED_MEMBER_EPOCH)));
        }
        return handleSteadyState(execCtx, data, version, apiId, clientGroupId, membership, sender);
    }

    // =====================================================================
    // Bootstrap
    // =====================================================================

    private Single<ConsumerGroupHeartbeatResponseData> handleBootstrap(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String apiId,
        String clientGroupId,
        ClusterRequestSender sender
    ) {
        Map<Integer, List<String>> subsByCluster = decomposeSubscription(data.subscribedTopicNames());
        if (subsByCluster.isEmpty()) {
            // Reached when the list is null or empty, or when no name resolves to a cluster. No
            // memberId is minted and nothing is persisted.
            return Single.just(errorResponse(Errors.UNKNOWN_TOPIC_ID));
        }

        // Minted before the fan-out but only stored if every cluster succeeds. On a reduced error
        // it is discarded.
        String virtualMemberId = ConsumerGroupShadowMembershipManager.generateVirtualMemberId();

        // For bootstrap, every touched cluster has no prior shadow — derive fresh refs.
        ClusterIndexFunction<ShadowMemberRef> resolver = cluster -> bootstrapShadow(clientGroupId, cluster);

        // Warm every subscribed cluster's coordinator before the fan-out.
        List<Integer> clusterOrder = new ArrayList<>(subsByCluster.keySet());
        // andThen subscribes to the fan-out only after the warm-up completes. A failed warm-up
        // fails the whole call without any heartbeat being sent.
        return ShadowCoordinatorWarmup
            .warmUp(clusterOrder, clientGroupId, sender)
            .andThen(fanOut(execCtx, data, version, clientGroupId, subsByCluster, Map.of(), resolver, Map.of(), sender))
            .flatMap(perCluster -> {
                Errors reduced = reduceErrors(perCluster);
                if (reduced != null) {
                    execCtx.withLogger(log).debug("Bootstrap for group '{}' reducing to {}", clientGroupId, reduced);
                    return Single.just(errorResponse(reduced));
                }
                // Persistence happens only when reduction found no error, so a partial bootstrap
                // never leaves a membership doc behind.
                return membershipManager
                    .persistBootstrap(apiId, clientGroupId, virtualMemberId, responseData(perCluster))
                    .map(persisted -> buildClientResponse(persisted, perCluster));
            });
    }

    // =====================================================================
    // Steady-state
    // =====================================================================

    private Single<ConsumerGroupHeartbeatResponseData> handleSteadyState(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String apiId,
        String clientGroupId,
        ConsumerGroupMembership membership,
        ClusterRequestSender sender
    ) {
        // Decompose subscription if the client supplied one; null = "no change to subscription".
        Map<Integer, List<String>> subsByCluster = data.subscribedTopicNames() == null
            ? null
            : decomposeSubscription(data.subscribedTopicNames());

        // Decompose assignment the same way — pass through per-shadow.
        Map<Integer, List<ConsumerGroupHeartbeatRequestData.TopicPartitions>> assignedByCluster =
            data.topicPartitions() == null ? null : decomposeAssignment(data.topicPartitions());

        // Resolve the shadow per cluster from the existing membership first, falling back
        // to a fresh binding (bootstrap-style) when no shadow yet exists for that cluster.
        ClusterIndexFunction<ShadowMemberRef> resolver = cluster -> {
            ConsumerGroupMembership.ShadowBinding existing = membership.shadowsByCluster().get(cluster);
            if (existing == null) {
                return bootstrapShadow(clientGroupId, cluster);
            }
            // The shadow groupId is re-derived from the client groupId and cluster. Only memberId
            // and epoch come from the stored binding.
            return new ShadowMemberRef(ShadowNamer.groupId(clientGroupId, cluster), existing.shadowMemberId(), existing.shadowMemberEpoch());
        };

        // Passing the stored shadows makes clusters that left the subscription still get one
        // heartbeat each. With a subscription field present they get an empty list, which clears
        // their subscription. Without one they get null, which leaves it unchanged.
        return fanOut(execCtx, data, version, clientGroupId, subsByCluster, assignedByCluster, resolver, membership.shadowsByCluster(), sender).flatMap(
            perCluster -> {
                Errors reduced = reduceErrors(perCluster);
                if (reduced != null) {
                    execCtx
                        .withLogger(log)
                        .debug(
                            "Steady-state for group '{}' member '{}' reducing to {}",
                            clientGroupId,
                            membership.virtualMemberId(),
                            reduced
                        );
                    // Only fenced or unknown evicts the membership. Transient coordinator errors
                    // and other errors keep the doc, so the client can retry with the same virtual
                    // memberId and epoch.
                    Completable wiped =
                        (reduced == Errors.FENCED_MEMBER_EPOCH || reduced == Errors.UNKNOWN_MEMBER_ID)
                            ? membershipManager.evict(apiId, clientGroupId, membership.virtualMemberId())
                            : Completable.complete();
                    return wiped.andThen(Single.just(errorResponse(reduced)));
                }
                return membershipManager
                    .persistSteadyState(apiId, clientGroupId, membership, responseData(perCluster))
                    .map(updated -> buildClientResponse(updated, perCluster));
            }
        );
    }

    // =====================================================================
    // Leave
    // =====================================================================

    /**
     * Leave path: forward an empty-subscription + empty-assignment heartbeat to each
     * shadow, then drop the membership doc + echo a leave ack. Per-shadow errors are
     * logged + swallowed; the backend session-timeout reclaims the shadow member.
     *
     * <p>If no membership doc exists for this virtual memberId we still answer with a
     * leave ack.
     */
    private Single<ConsumerGroupHeartbeatResponseData> handleLeave(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        ClusterRequestSender sender
    ) {
        return membershipManager
            .find(apiId, clientGroupId, clientMemberId)
            .flatMapSingle(membership -> leaveShadows(execCtx, data, version, apiId, clientGroupId, clientMemberId, membership, sender))
            .defaultIfEmpty(buildLeaveResponse(clientMemberId, data.memberEpoch()));
    }

    private Single<ConsumerGroupHeartbeatResponseData> leaveShadows(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        ConsumerGroupMembership membership,
        ClusterRequestSender sender
    ) {
        // The client's leave epoch replaces each binding's stored epoch on the shadow frame, so
        // every shadow sees the same leave signal.
        int leaveEpoch = data.memberEpoch(); // -1 or -2 carried through to shadows
        List<Single<ShadowResponse>> calls = new ArrayList<>(membership.shadowsByCluster().size());

        for (Map.Entry<Integer, ConsumerGroupMembership.ShadowBinding> entry : membership.shadowsByCluster().entrySet()) {
            int cluster = entry.getKey();
            ConsumerGroupMembership.ShadowBinding binding = entry.getValue();
            ShadowMemberRef shadow = new ShadowMemberRef(
                ShadowNamer.groupId(clientGroupId, cluster),
                binding.shadowMemberId(),
                leaveEpoch
            );
            // Empty lists, not nulls, are sent here so each shadow receives an explicit clear of
            // both subscription and owned partitions.
            KafkaFrame shadowFrame = buildShadowFrame(data, version, cluster, shadow, List.of(), List.of());
            RequestHeader shadowHeader = shadowFrame.requestHeader();
            calls.add(
                sender
                    .send(cluster, shadowFrame)
                    .timeout(shadowHeartbeatTimeout.toMillis(), TimeUnit.MILLISECONDS)
                    .map(responseFrame -> {
                        // The body is parsed against this frame's own header, which is captured
                        // before sending for that reason.
                        ConsumerGroupHeartbeatResponse response = (ConsumerGroupHeartbeatResponse) responseFrame.responseBody(shadowHeader);
                        return new ShadowResponse(cluster, response.data());
                    })
                    .onErrorReturn(err -> {
                        // Backend session-timeout reclaims the shadow member; the leave
                        // still completes for the client.
                        execCtx
                            .withLogger(log)
                            .debug(
                                "Leave to cluster {} errored: {}; backend will reclaim the shadow via session timeout",
                                cluster,
                                err.toString()
                            );
                        // A failed leave maps to NONE, so the zip below always completes and the
                        // membership is evicted regardless of backend outcome.
                        return new ShadowResponse(
                            cluster,
                            new ConsumerGroupHeartbeatResponseData().setErrorCode(Errors.NONE.code())
                        );
                    })
            );
        }

        // The per-shadow results are ignored. Only completion of all calls gates the eviction and
        // the ack.
        return Single.zip(calls, results -> Boolean.TRUE)
            .flatMap(ignored ->
                membershipManager
                    .evict(apiId, clientGroupId, clientMemberId)
                    .andThen(Single.just(buildLeaveResponse(clientMemberId, leaveEpoch)))
            );
    }

    // =====================================================================
    // Fan-out shared by bootstrap + steady-state
    // =====================================================================

    /**
     * Parallel fan-out across {@code subsByCluster} (the clusters this request touches).
     * Shadows in {@code knownShadows} for clusters NOT in the new subscription fan-out too —
     * they're sent an empty-subscription heartbeat when a subscription was supplied.
     *
     * <p>The union (clusters in {@code subsByCluster} ∪ keys of {@code knownShadows}) is the
     * full set we touch with one RPC each. Results are keyed by cluster index in a sorted map
     * so error reduction is deterministic.
     *
     * @param execCtx          active execution context — handed to per-shadow logging on
     *                         the timeout / error paths so the trace stays correlated.
     * @param subsByCluster    per-cluster topic names; pass {@code null} to indicate "this
     *                         request body had no {@code subscribedTopicNames} field" (only
     *                         possible on a steady-state heartbeat where the client wants to
     *                         leave the subscription unchanged).
     * @param assignedByCluster optional per-cluster {@code topicPartitions} blob; {@code null}
     *                          when the request body had no {@code topicPartitions} field.
     */
    private Single<Map<Integer, ShadowResponse>> fanOut(
        KafkaExecutionContextInternal execCtx,
        ConsumerGroupHeartbeatRequestData data,
        short version,
        String clientGroupId,
        Map<Integer, List<String>> subsByCluster,
        Map<Integer, List<ConsumerGroupHeartbeatRequestData.TopicPartitions>> assignedByCluster,
        ClusterIndexFunction<ShadowMemberRef> shadowResolver,
        Map<Integer, ConsumerGroupMembership.ShadowBinding> knownShadows,
        ClusterRequestSender sender
    ) {
        // TreeSet gives ascending cluster order, so frames are built and sent in the same order on
        // every call.
        Set<Integer> activeClusters = new TreeSet<>();
        if (subsByCluster != null) {
            activeClusters.addAll(subsByCluster.keySet());
        }
        activeClusters.addAll(knownShadows.keySet());
        // Nothing to touch — answer with no per-cluster responses.
        if (activeClusters.isEmpty()) {
            // Single.zip over an empty source list signals NoSuchElementException in RxJava 3, so
            // the no-cluster case must return before the zip. This happens on a steady-state
            // heartbeat with no subscription field and no stored shadows, and on a subscription
            // that resolves to no cluster. The caller then sees an empty map, reduces it to no
            // error and persists.
            return Single.just(Map.of());
        }

        List<Single<ShadowResponse>> calls = new ArrayList<>(activeClusters.size());

        for (Integer cluster : activeClusters) {
            // The resolver emits the already-namespaced shadow groupId for this cluster.
            ShadowMemberRef shadow = shadowResolver.apply(cluster);

            // null = "request body had no subscription field" → leave it null on the outgoing
            // shadow frame. Empty list ≡ explicit clear.
            List<String> shadowSubs = subsByCluster == null ? null : subsByCluster.getOrDefault(cluster, List.of());

            // null assigned blob → the client didn't carry topicPartitions on its heartbeat
            // → send null on the shadow frame. Empty entries → no partitions assigned.
            List<ConsumerGroupHeartbeatRequestData.TopicPartitions> shadowAssigned;
            if (assignedByCluster == null) {
                shadowAssigned = null;
            } else {
                shadowAssigned = assignedByCluster.getOrDefault(cluster, List.of());
            }

            KafkaFrame shadowFrame = buildShadowFrame(data, version, cluster, shadow, shadowSubs, shadowAssigned);
            RequestHeader shadowHeader = shadowFrame.requestHeader();

            // Per-shadow timeout caps how long we'll wait on one cluster's reply
            // before declaring it transiently unavailable.
            calls.add(
                sender
                    .send(cluster, shadowFrame)
                    .timeout(shadowHeartbeatTimeout.toMillis(), TimeUnit.MILLISECONDS)
                    .map(responseFrame -> {
                        ConsumerGroupHeartbeatResponse response = (ConsumerGroupHeartbeatResponse) responseFrame.responseBody(shadowHeader);
                        return new ShadowResponse(cluster, response.data());
                    })
                    .onErrorReturn(err -> {
                        // Per-shadow hard transport error → surface as a transiently-unavailable
                        // signal so the reducer stamps COORDINATOR_NOT_AVAILABLE.
                        execCtx
                            .withLogger(log)
                            .debug(
                                "ConsumerGroupHeartbeat to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE",
                                cluster,
                                err.toString()
                            );
                        // Every transport failure becomes a response, so one failed cluster never
                        // fails the zip. The reducer then reports COORDINATOR_NOT_AVAILABLE unless
                        // another cluster returned something worse.
                        return new ShadowResponse(
                            cluster,
                            new ConsumerGroupHeartbeatResponseData().setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                        );
                    })
            );
        }

        return Single.zip(calls, results -> {
            // A TreeMap keyed by cluster makes the reducer's first-seen choice the lowest cluster
            // index.
            Map<Integer, ShadowResponse> indexed = new TreeMap<>();
            for (Object o : results) {
                ShadowResponse r = (ShadowResponse) o;
                indexed.put(r.cluster(), r);
            }
            return indexed;
        });
    }

    // =====================================================================
    // Error reduction (worst-first)
    // =====================================================================

    /**
     * Return the worst-of-per-cluster error, or {@code null} if all clusters returned success.
     * Priority: FENCED_MEMBER_EPOCH &gt; UNKNOWN_MEMBER_ID &gt; UNRELEASED_INSTANCE_ID &gt;
     * coordinator-transient (NOT_COORDINATOR / COORDINATOR_NOT_AVAILABLE /
     * COORDINATOR_LOAD_IN_PROGRESS) &gt; other non-NONE.
     */
    private static Errors reduceErrors(Map<Integer, ShadowResponse> perCluster) {
        Errors fenced = null;
        Errors unknownMember = null;
        Errors unreleasedInstance = null;
        Errors transientCoord = null;
        Errors other = null;
        for (ShadowResponse r : perCluster.values()) {
            // Kafka maps unrecognised codes to UNKNOWN_SERVER_ERROR, which falls into the "other"
            // bucket.
            Errors err = Errors.forCode(r.data().errorCode());
            if (err == Errors.NONE) {
                continue;
            }
            // All fenced values are identical, so overwriting is harmless. The other buckets keep
            // the first error seen in cluster order. For example, cluster 0 NOT_COORDINATOR,
            // cluster 2 COORDINATOR_NOT_AVAILABLE and cluster 3 UNKNOWN_TOPIC_ID reduce to
            // NOT_COORDINATOR.
            if (err == Errors.FENCED_MEMBER_EPOCH) {
                fenced = err;
                continue;
            }
            if (err == Errors.UNKNOWN_MEMBER_ID) {
                if (unknownMember == null) {
                    unknownMember = err;
                }
                continue;
            }
            if (err == Errors.UNRELEASED_INSTANCE_ID) {
                if (unreleasedInstance == null) {
                    unreleasedInstance = err;
                }
                continue;
            }
            if (
                err == Errors.NOT_COORDINATOR ||
                err == Errors.COORDINATOR_NOT_AVAILABLE ||
                err == Errors.COORDINATOR_LOAD_IN_PROGRESS
            ) {
                if (transientCoord == null) {
                    transientCoord = err;
                }
                continue;
            }
            if (other == null) {
                other = err;
            }
        }
        if (fenced != null) return fenced;
        if (unknownMember != null) return unknownMember;
        if (unreleasedInstance != null) return unreleasedInstance;
        if (transientCoord != null) return transientCoord;
        // Null when the map is empty or every cluster returned NONE. Callers treat null as
        // success.
        return other;
    }

    // =====================================================================
    // Decomposition helpers
    // =====================================================================

    private static boolean isLeaveEpoch(int memberEpoch) {
        // In KIP-848, -1 is a regular leave and -2 is a static member's temporary leave. Both are
        // forwarded unchanged.
        return memberEpoch == ConsumerGroupHeartbeatRequest.LEAVE_GROUP_MEMBER_EPOCH || memberEpoch == ConsumerGroupHeartbeatRequest.LEAVE_GROUP_STATIC_MEMBER_EPOCH;
    }

    /**
     * Build the client-facing leave-ack response: a NONE error code, the virtual
     * memberId echoed back, the request's memberEpoch echoed back, and nothing else.
     */
    private static ConsumerGroupHeartbeatResponseData buildLeaveResponse(String virtualMemberId, int echoedEpoch) {
        return new ConsumerGroupHeartbeatResponseData()
            .setErrorCode(Errors.NONE.code())
            .setMemberId(virtualMemberId)
            .setMemberEpoch(echoedEpoch);
    }

    private static Map<Integer, ConsumerGroupHeartbeatResponseData> responseData(Map<Integer, ShadowResponse> perCluster) {
        // LinkedHashMap keeps the cluster order of the sorted input map.
        Map<Integer, ConsumerGroupHeartbeatResponseData> out = new LinkedHashMap<>(perCluster.size());
        for (Map.Entry<Integer, ShadowResponse> e : perCluster.entrySet()) {
            out.put(e.getKey(), e.getValue().data());
        }
        return out;
    }

    private ConsumerGroupHeartbeatResponseData buildClientResponse(ConsumerGroupMembership membership, Map<Integer, ShadowResponse> perCluster) {
        // Takes the smallest positive interval, ignoring zero or negative values. Intervals 3000,
        // 5000 and 0 give 3000. With no positive value the sentinel falls back to 0.
        int hbInterval = Integer.MAX_VALUE;
        int throttleTime = 0;

        for (ShadowResponse r : perCluster.values()) {
            if (r.data().heartbeatIntervalMs() > 0 && r.data().heartbeatIntervalMs() < hbInterval) {
                hbInterval = r.data().heartbeatIntervalMs();
            }
            // Takes the largest throttle, never below 0. Throttles 0, 120 and 40 give 120.
            if (r.data().throttleTimeMs() > throttleTime) {
                throttleTime = r.data().throttleTimeMs();
            }
        }
        if (hbInterval == Integer.MAX_VALUE) {
            hbInterval = 0;
        }

        // Rebuild the client-facing Assignment from the shadow assignments held by the membership.
        ConsumerGroupHeartbeatResponseData.Assignment mergedAssignment =
            mergeAssignmentFromMembership(membership);

        return new ConsumerGroupHeartbeatResponseData()
            .setErrorCode(Errors.NONE.code())
            .setMemberId(membership.virtualMemberId())
            .setMemberEpoch(membership.virtualMemberEpoch())
            .setHeartbeatIntervalMs(hbInterval)
            .setThrottleTimeMs(throttleTime)
            .setAssignment(mergedAssignment);
    }

    /**
     * Walk every shadow in {@code membership} and fold its {@code assignment}
     * topicId→partitions map into a client-facing {@link ConsumerGroupHeartbeatResponseData.Assignment}.
     */
    private static ConsumerGroupHeartbeatResponseData.Assignment mergeAssignmentFromMembership(
        ConsumerGroupMembership membership
    ) {
        List<ConsumerGroupHeartbeatResponseData.TopicPartitions> entries = new ArrayList<>();
        // Entries are concatenated across shadows in the membership's own iteration order, with no
        // merging by topicId.
        for (ConsumerGroupMembership.ShadowBinding shadow : membership.shadowsByCluster().values()) {
            shadow.assignment().forEach((topicId, partitions) ->
                entries.add(new ConsumerGroupHeartbeatResponseData.TopicPartitions()
                    .setTopicId(topicId)
                    .setPartitions(partitions))
            );
        }
        return new ConsumerGroupHeartbeatResponseData.Assignment().setTopicPartitions(entries);
    }

    /**
     * Bucket the client's {@code subscribedTopicNames} into per-cluster slices.
     * Topics that don't resolve to any cluster are silently dropped.
     */
    private Map<Integer, List<String>> decomposeSubscription(List<String> subscribedTopicNames) {
        if (subscribedTopicNames == null || subscribedTopicNames.isEmpty()) {
            return Map.of();
        }
        // TreeMap orders clusters. Within a cluster, names keep the client's order, and duplicates
        // are kept. Null or empty names and unresolved topics are dropped.
        Map<Integer, List<String>> byCluster = new TreeMap<>();
        for (String name : subscribedTopicNames) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            OptionalInt cluster = topicClusterIndex.getClusterIndex(Topic.byName(name));
            if (cluster.isEmpty()) {
                continue;
            }
            byCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(name);
        }
        return byCluster;
    }

    /**
     * Bucket the client's {@code topicPartitions} by cluster. Skip entries whose
     * topicId doesn't resolve through our cluster index.
     */
    private Map<Integer, List<ConsumerGroupHeartbeatRequestData.TopicPartitions>> decomposeAssignment(
        List<ConsumerGroupHeartbeatRequestData.TopicPartitions> topicPartitions
    ) {
        if (topicPartitions == null || topicPartitions.isEmpty()) {
            return Map.of();
        }
        Map<Integer, List<ConsumerGroupHeartbeatRequestData.TopicPartitions>> byCluster = new TreeMap<>();
        for (ConsumerGroupHeartbeatRequestData.TopicPartitions entry : topicPartitions) {
            if (entry.topicId() == null) {
                continue;
            }
            OptionalInt cluster = topicClusterIndex.getClusterIndex(Topic.byId(entry.topicId()));
            if (cluster.isEmpty()) {
                continue;
            }
            // Each entry is copied so shadow frames don't share TopicPartitions objects with the
            // client request. A null partition list becomes empty.
            ConsumerGroupHeartbeatRequestData.TopicPartitions copy = new ConsumerGroupHeartbeatRequestData.TopicPartitions()
                .setTopicId(entry.topicId())
                .setPartitions(entry.partitions() == null ? List.of() : new ArrayList<>(entry.partitions()));
            byCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(copy);
        }
        return byCluster;
    }

    /**
     * Bootstrap initial shadow ref: namespaced shadow groupId, empty memberId, epoch 0.
     */
    private static ShadowMemberRef bootstrapShadow(String clientGroupId, int cluster) {
        // An empty memberId with epoch 0 is the joining state sent to a cluster that has no
        // binding yet.
        return new ShadowMemberRef(ShadowNamer.groupId(clientGroupId, cluster), "", ConsumerGroupHeartbeatRequest.JOIN_GROUP_MEMBER_EPOCH);
    }

    /**
     * Build a {@link KafkaFrame} rewriting the client's request body for cluster
     * {@code cluster}:
     * <ul>
     *   <li>{@code groupId}        ← this shadow's groupId</li>
     *   <li>{@code memberId}       ← this shadow's current memberId (empty on bootstrap)</li>
     *   <li>{@code memberEpoch}    ← this shadow's current memberEpoch (0 on bootstrap)</li>
     *   <li>{@code instanceId}     ← the client's instanceId namespaced per cluster by {@link ShadowNamer}</li>
     *   <li>{@code subscribedTopicNames} ← this shadow's subscription slice (may be empty or null)</li>
     *   <li>{@code topicPartitions} ← this shadow's owned-partitions slice (may be empty or null)</li>
     * </ul>
     */
    private KafkaFrame buildShadowFrame(
        ConsumerGroupHeartbeatRequestData clientData,
        short version,
        int cluster,
        ShadowMemberRef shadow,
        List<String> shadowSubs,
        List<ConsumerGroupHeartbeatRequestData.TopicPartitions> shadowAssigned
    ) {
        // Fails synchronously while building frames, before any request is sent.
        Objects.requireNonNull(shadow.groupId(), "shadow groupId");

        ConsumerGroupHeartbeatRequestData data = new ConsumerGroupHeartbeatRequestData()
            .setGroupId(shadow.groupId())
            .setMemberId(shadow.memberId())
            .setMemberEpoch(shadow.memberEpoch())
            .setInstanceId(ShadowNamer.instanceId(clientData.instanceId(), cluster))
            .setRackId(clientData.rackId())
            .setRebalanceTimeoutMs(clientData.rebalanceTimeoutMs())
            .setSubscribedTopicNames(shadowSubs)
            .setServerAssignor(clientData.serverAssignor())
            .setTopicPartitions(shadowAssigned);

        // The body is passed through the versioned request builder, and its data is then framed at
        // the same version as the client's request.
        ConsumerGroupHeartbeatRequest request = new ConsumerGroupHeartbeatRequest.Builder(data).build(version);
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.CONSUMER_GROUP_HEARTBEAT, version, request.data());
    }

    private static ConsumerGroupHeartbeatResponseData errorResponse(Errors error) {
        // Error replies carry no memberId and epoch -1.
        return new ConsumerGroupHeartbeatResponseData()
            .setErrorCode(error.code())
            .setMemberEpoch(-1);
    }

    // =====================================================================
    // Internal records / interfaces
    // =====================================================================

    @FunctionalInterface
    private interface ClusterIndexFunction<R> {
        R apply(int clusterIdx);
    }

    private record ShadowMemberRef(String groupId, String memberId, int memberEpoch) {}

    private record ShadowResponse(int cluster, ConsumerGroupHeartbeatResponseData data) {
        ShadowResponse {
            // The fan-out and leave paths always supply data, including on error, so a null here
            // indicates a missing response body.
            Objects.requireNonNull(data, "data");
        }
    }
}
