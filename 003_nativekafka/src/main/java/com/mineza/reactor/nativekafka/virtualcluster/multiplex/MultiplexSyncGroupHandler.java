/*
 * Answers a client SyncGroup for a consumer group that is spread over several backend clusters,
 * where each cluster holds its own shadow group for the same client member. The stored membership
 * is loaded and checked against the client's member and generation. Partition metadata is
 * refreshed if any topic in a led shadow group cannot be sized, and then the binding shape, the
 * subscriptions and the topic sizes are checked before the partition counts are recorded.
 * fanOutSyncGroup then computes assignments for the shadow groups this member leads, sends one
 * SyncGroup per cluster in parallel and zips the replies. mergeShadowResponses reduces those
 * replies to a single error, or to one combined assignment. The store is read first and later
 * either overwritten or cleared, and every partition count in this class comes from the metadata
 * cache's merged response.
 */
package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.message.SyncGroupResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.SyncGroupResponse;
import org.slf4j.Logger;

/**
 * Keeps no per-request state of its own: everything a request needs travels through method
 * parameters and the two collaborators set in the constructor.
 */
public class MultiplexSyncGroupHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexSyncGroupHandler.class);

    /**
     * Memberships are addressed by api id, client group id and member id. A request reads one
     * once, then either puts an updated copy or removes it on the membership-error paths.
     */
    private final GroupMultiplexStore store;
    /**
     * Used for the merged MetadataResponse behind every partition count, and for a refresh that
     * goes through the request's sender.
     */
    private final MetadataCacheService metadataCache;

    public MultiplexSyncGroupHandler(GroupMultiplexStore store, MetadataCacheService metadataCache) {
        this.store = store;
        this.metadataCache = metadataCache;
    }

    /**
     * The checks run in a fixed order: no membership gives UNKNOWN_MEMBER_ID, then a generation
     * mismatch gives ILLEGAL_GENERATION, then an optional metadata refresh. After that, stale
     * bindings remove the membership and give UNKNOWN_MEMBER_ID, a led shadow without
     * subscriptions or a topic that is still unsized gives REBALANCE_IN_PROGRESS, and only then
     * are the counts stored and the fan-out started.
     */
    public Single<SyncGroupResponseData> handle(
        KafkaExecutionContextInternal execCtx,
        SyncGroupRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        SyncGroupRequestData clientData = request.data();
        String clientGroupId = clientData.groupId();
        String clientMemberId = clientData.memberId();
        int clientGenerationId = clientData.generationId();
        short version = request.version();
        // rxGet completes empty when nothing is stored. Wrapping the result in Optional turns that
        // case into a value, so the flatMap below runs in both cases and can answer
        // UNKNOWN_MEMBER_ID itself.
        return store
            .rxGet(apiId, clientGroupId, clientMemberId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(found -> {
                MultiplexMembership membership = found.orElse(null);
                if (membership == null) {
                    execCtx
                        .withLogger(log)
                        .debug(
                            "SyncGroup for group '{}' member '{}' on api '{}' has no multiplex membership; " +
                            "replying UNKNOWN_MEMBER_ID",
                            clientGroupId,
                            clientMemberId,
                            apiId
                        );
                    return Single.just(errorResponse(Errors.UNKNOWN_MEMBER_ID));
                }
                // A mismatch here leaves the stored membership in place, unlike the stale-shape
                // path below, so a retry that carries the recorded generation still finds it.
                if (membership.clientGenerationId() != clientGenerationId) {
                    execCtx
                        .withLogger(log)
                        .debug(
                            "SyncGroup for group '{}' member '{}' carries generation {} but membership is at {}; " +
                            "replying ILLEGAL_GENERATION",
                            clientGroupId,
                            clientMemberId,
                            clientGenerationId,
                            membership.clientGenerationId()
                        );
                    return Single.just(errorResponse(Errors.ILLEGAL_GENERATION));
                }
                // A topic without a known partition count would be assigned to
                // nobody. Refresh the metadata first; if it is still unsized,
                // retry the rebalance rather than step past it.
                Set<String> ledTopics = topicsOfLedShadowGroups(membership.shadowsByCluster());
                // refreshIfMissing never fails the chain: a refresh error is swallowed, and the
                // still-unsized check inside the deferred block then turns it into
                // REBALANCE_IN_PROGRESS.
                return refreshIfMissing(ledTopics, sender)
                    .andThen(
                        Single.defer(() -> {
                            // Bindings written before leadership was recorded cannot be
                            // assigned reliably. Discard the membership so the retried
                            // JoinGroup rebuilds it.
                            Set<Integer> staleShape = membership
                                .shadowsByCluster()
                                .entrySet()
                                .stream()
                                .filter(e -> e.getValue().isFromAnOlderShape())
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toSet());
                            if (!staleShape.isEmpty()) {
                                execCtx
                                    .withLogger(log)
                                    .warn(
                                        "SyncGroup for group '{}' member '{}' read binding(s) for cluster(s) {} written before " +
                                        "leadership was recorded; rebuilding the membership rather than assigning on a guess",
                                        clientGroupId,
                                        clientMemberId,
                                        staleShape
                                    );
                                // The remove must complete before the error is emitted, so the
                                // client's retried JoinGroup finds no membership and starts from
                                // scratch.
                                return store
                                    .rxRemove(apiId, clientGroupId, clientMemberId)
                                    .andThen(Single.just(errorResponse(Errors.UNKNOWN_MEMBER_ID)));
                            }
                            // A shadow this member leads with an empty subscription map
                            // would hand every member zero partitions; ask the client to
                            // rebalance so the next JoinGroup records the subscriptions.
                            Set<Integer> undecodable = ledShadowsWithoutSubscriptions(membership.shadowsByCluster());
                            if (!undecodable.isEmpty()) {
                                execCtx
                                    .withLogger(log)
                                    .warn(
                                        "SyncGroup for group '{}' member '{}' leads shadow group(s) {} but could not " +
                                        "decode any member subscription; replying REBALANCE_IN_PROGRESS",
                                        clientGroupId,
                                        clientMemberId,
                                        undecodable
                                    );
                                return Single.just(errorResponse(Errors.REBALANCE_IN_PROGRESS));
                            }
                            // Reads the cache again, now after the refresh. A topic that is absent
                            // from the metadata, or that reports zero partitions, is still treated
                            // as unsized.
                            Set<String> stillMissing = topicsWithUnknownPartitionCount(ledTopics);
                            if (!stillMissing.isEmpty()) {
                                execCtx
                                    .withLogger(log)
                                    .debug(
                                        "SyncGroup for group '{}' member '{}' cannot size {} after a metadata " +
                                        "refresh; replying REBALANCE_IN_PROGRESS rather than assigning them to nobody",
                                        clientGroupId,
                                        clientMemberId,
                                        stillMissing
                                    );
                                return Single.just(errorResponse(Errors.REBALANCE_IN_PROGRESS));
                            }
                            // Record on the membership the partition counts the
                            // assignment is sized against.
                            return store
                                .rxPut(
                                    apiId,
                                    clientGroupId,
                                    membership.withAssignedPartitionCounts(partitionCounts(ledTopics))
                                )
                                .andThen(
                                    Single.defer(() ->
                                        fanOutSyncGroup(
                                            execCtx,
                                            clientData,
                                            version,
                                            apiId,
                                            clientGroupId,
                                            clientMemberId,
                                            membership,
                                            sender
                                        )
                                    )
                                );
                        })
                    );
            });
    }

    /**
     * Sends a SyncGroup to every shadow group of the membership and merges the
     * replies into the single client response.
     */
    private Single<SyncGroupResponseData> fanOutSyncGroup(
        KafkaExecutionContextInternal execCtx,
        SyncGroupRequestData clientData,
        short version,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        MultiplexMembership membership,
        ClusterRequestSender sender
    ) {
        // Assignments are decided locally before anything is sent. Each shadow group this member
        // leads gets a full per-member list, and every other cluster gets an empty list.
        Map<Integer, List<SyncGroupRequestData.SyncGroupRequestAssignment>> assignmentsByCluster = assignLedShadowGroups(
            execCtx,
            clientGroupId,
            clientMemberId,
            membership.shadowsByCluster()
        );

        // Sort the clusters so the merge (first shadow with non-empty userData
        // wins) gives a deterministic result.
        List<Integer> orderedClusters = new ArrayList<>(membership.shadowsByCluster().keySet());
        // Ascending cluster index, so with keys {2, 0, 1} the order is [0, 1, 2]. If clusters 1
        // and 2 both return userData, cluster 1's is kept, and cluster 0's reply supplies the
        // protocol fields.
        Collections.sort(orderedClusters);
        // A cluster whose call fails is stamped with COORDINATOR_NOT_AVAILABLE
        // instead of failing the whole zip.
        List<Single<ShadowSyncResult>> calls = orderedClusters
            .stream()
            .map(clusterIndex -> {
                MultiplexMembership.ShadowBinding shadow = membership.shadowsByCluster().get(clusterIndex);
                // The shadow group and instance ids are both derived from the cluster index via
                // ShadowNamer, so each cluster receives its own names for the same client group.
                String shadowGroupId = ShadowNamer.groupId(clientGroupId, clusterIndex);
                String shadowInstanceId = ShadowNamer.instanceId(clientData.groupInstanceId(), clusterIndex);
                // assignLedShadowGroups puts an entry for every key of the same map, so the empty
                // default applies only to a key missing there.
                List<SyncGroupRequestData.SyncGroupRequestAssignment> shadowAssignments = assignmentsByCluster.getOrDefault(
                    clusterIndex,
                    List.of()
                );
                KafkaFrame shadowFrame = buildShadowSyncGroupFrame(
                    clientData,
                    version,
                    shadowGroupId,
                    shadow,
                    shadowInstanceId,
                    shadowAssignments
                );
                // The request header is kept so that the reply frame can be decoded against the
                // request that produced it.
                RequestHeader shadowHeader = shadowFrame.requestHeader();
                return sender
                    .send(clusterIndex, shadowFrame)
                    .<ShadowSyncResult>map(responseFrame -> {
                        SyncGroupResponse resp = (SyncGroupResponse) responseFrame.responseBody(shadowHeader);
                        return new ShadowSyncResult(clusterIndex, resp.data());
                    })
                    .onErrorReturn(err -> {
                        execCtx
                            .withLogger(log)
                            .debug(
                                "SyncGroup to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE",
                                clusterIndex,
                                err.toString()
                            );
                        SyncGroupResponseData stamped = new SyncGroupResponseData()
                            .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                            .setAssignment(new byte[0])
                            .setThrottleTimeMs(0);
                        return new ShadowSyncResult(clusterIndex, stamped);
                    });
            })
            .toList();
        // The identity combiner hands over the raw Object[] in the order of calls, which is the
        // sorted cluster order. zip waits until every cluster has answered or been stamped.
        return Single.zip(calls, zipped -> zipped).flatMap(zipped ->
            mergeShadowResponses(execCtx, apiId, clientGroupId, clientMemberId, zipped)
        );
    }

    /**
     * Reduces per-shadow {@link SyncGroupResponse}s into the single client response.
     * Error codes resolve first: any {@code REBALANCE_IN_PROGRESS} wins, then a
     * membership error (which also removes the stored membership), then any other
     * error. On success the partition sets are merged, userData is taken from the
     * first shadow that carries one, and protocolType / protocolName are copied
     * from the first response.
     */
    private Single<SyncGroupResponseData> mergeShadowResponses(
        KafkaExecutionContextInternal execCtx,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        Object[] zipped
    ) {
        // The cast is safe because every element comes from a Single<ShadowSyncResult>. The loop
        // preserves the sorted cluster order that the userData and protocol choices depend on.
        List<ShadowSyncResult> results = new ArrayList<>(zipped.length);
        for (Object o : zipped) {
            results.add((ShadowSyncResult) o);
        }
        // REBALANCE_IN_PROGRESS is the cheap retry signal (keeps the membership),
        // any membership error removes the membership and forces a full rejoin.
        Errors rebalance = null;
        Errors membershipError = null;
        Errors other = null;
        // For example, replies of [NONE, ILLEGAL_GENERATION, REBALANCE_IN_PROGRESS] reduce to
        // REBALANCE_IN_PROGRESS and keep the membership. Replies of [COORDINATOR_NOT_AVAILABLE,
        // UNKNOWN_MEMBER_ID] reduce to UNKNOWN_MEMBER_ID and remove it. Within each class, the
        // first code seen in cluster order is kept.
        for (ShadowSyncResult r : results) {
            Errors err = Errors.forCode(r.data().errorCode());
            if (err == Errors.NONE) {
                continue;
            }
            if (err == Errors.REBALANCE_IN_PROGRESS) {
                rebalance = err;
                continue;
            }
            if (err == Errors.UNKNOWN_MEMBER_ID || err == Errors.ILLEGAL_GENERATION) {
                if (membershipError == null) {
                    membershipError = err;
                }
                continue;
            }
            if (other == null) {
                other = err;
            }
        }
        Errors winner = rebalance != null ? rebalance : (membershipError != null ? membershipError : other);
        if (winner != null) {
            execCtx
                .withLogger(log)
                .debug("SyncGroup for group '{}' member '{}' reducing to {}", clientGroupId, clientMemberId, winner);
            // Only the two membership errors clear the store. Rebalance and other errors leave the
            // membership, so a retry can reuse its bindings.
            Completable wiped =
                (winner == Errors.UNKNOWN_MEMBER_ID || winner == Errors.ILLEGAL_GENERATION)
                    ? store.rxRemove(apiId, clientGroupId, clientMemberId)
                    : Completable.complete();
            return wiped.andThen(Single.just(errorResponse(winner)));
        }
        // Partitions are concatenated in cluster order without deduplication. Each shadow group
        // assigns partitions from its own cluster.
        List<TopicPartition> mergedPartitions = new ArrayList<>();
        // The merged Assignment has room for one userData payload only, so the
        // first non-empty one wins.
        ByteBuffer mergedUserData = ByteBuffer.allocate(0);
        boolean userDataPicked = false;
        // Counts the shadows carrying userData so a lossy merge gets logged.
        int shadowsWithUserData = 0;
        for (ShadowSyncResult r : results) {
            byte[] bytes = r.data().assignment();
            // A shadow that gave this member nothing returns no bytes and contributes no
            // partitions. It does not block the merge.
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            // A reply that cannot be decoded is logged and skipped. The client still gets NONE
            // with the partitions from the other shadows.
            try {
                ConsumerPartitionAssignor.Assignment decoded = ConsumerProtocol.deserializeAssignment(ByteBuffer.wrap(bytes));
                mergedPartitions.addAll(decoded.partitions());
                if (decoded.userData() != null && decoded.userData().hasRemaining()) {
                    shadowsWithUserData++;
                    if (!userDataPicked) {
                        mergedUserData = decoded.userData();
                        userDataPicked = true;
                    }
                }
            } catch (Exception e) {
                execCtx
                    .withLogger(log)
                    .warn("Failed to decode shadow assignment from cluster {}: {}", r.clusterIndex(), e.toString());
            }
        }
        // With userData on clusters 0 and 2, the count is 2 and cluster 0's payload is kept.
        // Cluster 2's payload is dropped, which is what this warning reports.
        if (shadowsWithUserData > 1) {
            execCtx
                .withLogger(log)
                .warn(
                    "SyncGroup for group '{}' member '{}' had non-empty userData on {} shadows but only one wins " +
                    "the merge; per-member assignor state is degraded across backends",
                    clientGroupId,
                    clientMemberId,
                    shadowsWithUserData
                );
        }
        // With no decoded partitions, this still encodes a valid assignment holding an empty
        // partition list and empty userData.
        byte[] mergedBytes = serializeAssignment(new ConsumerPartitionAssignor.Assignment(mergedPartitions, mergedUserData));
        // The protocol type and name come from the lowest cluster index, whether or not that
        // cluster's assignment was empty.
        ShadowSyncResult first = results.get(0);
        return Single.just(
            new SyncGroupResponseData()
                .setErrorCode(Errors.NONE.code())
                .setProtocolType(first.data().protocolType())
                .setProtocolName(first.data().protocolName())
                .setAssignment(mergedBytes)
                .setThrottleTimeMs(0)
        );
    }

    /**
     * Decides an assignment for every shadow group this member leads, from the
     * recorded member subscriptions and the known partition counts. Shadows this
     * member does not lead get an empty assignment list.
     */
    private Map<Integer, List<SyncGroupRequestData.SyncGroupRequestAssignment>> assignLedShadowGroups(
        KafkaExecutionContextInternal execCtx,
        String clientGroupId,
        String clientMemberId,
        Map<Integer, MultiplexMembership.ShadowBinding> shadowsByCluster
    ) {
        // The result has one entry per cluster key, so the fan-out has an assignment list ready
        // for every shadow.
        Map<Integer, List<SyncGroupRequestData.SyncGroupRequestAssignment>> assignmentsByCluster = new HashMap<>();
        shadowsByCluster.forEach((cluster, shadow) -> {
            if (!shadow.isShadowLeader()) {
                assignmentsByCluster.put(cluster, List.of());
                return;
            }
            // Each led shadow is assigned on its own, using only the topics its recorded members
            // subscribe to. Counts for topics missing from the metadata are simply absent from the
            // map passed in.
            List<SyncGroupRequestData.SyncGroupRequestAssignment> assignment = ShadowGroupAssignor.assign(
                shadow.protocolName(),
                shadow.leaderSubscriptions(),
                partitionCountsFor(shadow.leaderSubscriptions())
            );
            execCtx
                .withLogger(log)
                .debug(
                    "SyncGroup for group '{}' member '{}' leads the shadow group on cluster {}; " +
                    "assigned {} member(s) with protocol '{}'",
                    clientGroupId,
                    clientMemberId,
                    cluster,
                    assignment.size(),
                    shadow.protocolName()
                );
            assignmentsByCluster.put(cluster, assignment);
        });
        return assignmentsByCluster;
    }

    /**
     * Returns the cluster indices of shadows that this member leads but whose recorded
     * subscription map is empty. Shadows it does not lead are ignored even when their map is
     * empty.
     */
    private static Set<Integer> ledShadowsWithoutSubscriptions(Map<Integer, MultiplexMembership.ShadowBinding> shadowsByCluster) {
        Set<Integer> undecodable = new HashSet<>();
        shadowsByCluster.forEach((cluster, shadow) -> {
            // Checked regardless of protocol: a led shadow with no subscriptions
            // cannot be assigned under any protocol.
            if (shadow.isShadowLeader() && shadow.leaderSubscriptions().isEmpty()) {
                undecodable.add(cluster);
            }
        });
        return undecodable;
    }

    /**
     * The union of topics across all members of every led shadow. For example, members a -> [t1,
     * t2] and b -> [t2] on a led cluster 0, with cluster 1 not led, give {t1, t2}.
     */
    private static Set<String> topicsOfLedShadowGroups(Map<Integer, MultiplexMembership.ShadowBinding> shadowsByCluster) {
        Set<String> topics = new HashSet<>();
        shadowsByCluster
            .values()
            .stream()
            .filter(MultiplexMembership.ShadowBinding::isShadowLeader)
            .forEach(shadow -> shadow.leaderSubscriptions().values().forEach(topics::addAll));
        return topics;
    }

    private Set<String> topicsWithUnknownPartitionCount(Set<String> topics) {
        Map<String, Integer> counts = partitionCounts(topics);
        Set<String> unknown = new HashSet<>();
        for (String topic : topics) {
            // A missing entry defaults to 0, so topics absent from the metadata and topics
            // reporting an empty partition list are both counted as unknown.
            if (counts.getOrDefault(topic, 0) <= 0) {
                unknown.add(topic);
            }
        }
        return unknown;
    }

    private Completable refreshIfMissing(Set<String> topics, ClusterRequestSender sender) {
        // Skips the network when there is nothing to size, or when every topic already has a
        // positive count. For example, {} or {t1: 3} completes at once.
        if (topics.isEmpty() || topicsWithUnknownPartitionCount(topics).isEmpty()) {
            return Completable.complete();
        }
        // The refreshed value is discarded because later reads go through getMergedMetadata.
        // Errors complete normally so that the size check below decides the outcome.
        return metadataCache.refresh(sender).ignoreElement().onErrorComplete();
    }

    /**
     * Collects the topics of all members, so a shadow's assignor receives counts for exactly the
     * topics its members subscribe to.
     */
    private Map<String, Integer> partitionCountsFor(Map<String, List<String>> subscriptionsByMember) {
        Set<String> topics = new HashSet<>();
        subscriptionsByMember.values().forEach(topics::addAll);
        return partitionCounts(topics);
    }

    private Map<String, Integer> partitionCounts(Set<String> topics) {
        Map<String, Integer> counts = new HashMap<>();
        // When the cache has no merged metadata yet, the map stays empty and every requested topic
        // counts as unknown.
        MetadataResponse metadata = metadataCache.getMergedMetadata();
        if (metadata == null) {
            return counts;
        }
        metadata
            .topicMetadata()
            .forEach(topic -> {
                if (topics.contains(topic.topic())) {
                    // The count is the number of partition entries the metadata lists for the
                    // topic, so a topic with partitions 0..5 gives 6.
                    counts.put(topic.topic(), topic.partitionMetadata().size());
                }
            });
        return counts;
    }

    /**
     * Pairs a reply with the cluster it came from, so that merge warnings can name the cluster.
     */
    private record ShadowSyncResult(int clusterIndex, SyncGroupResponseData data) {}

    private static SyncGroupResponseData errorResponse(Errors error) {
        // An empty byte array rather than null, so error replies carry a defined assignment field.
        // The merge likewise skips assignments that are null or empty.
        return new SyncGroupResponseData().setErrorCode(error.code()).setAssignment(new byte[0]).setThrottleTimeMs(0);
    }

    private static KafkaFrame buildShadowSyncGroupFrame(
        SyncGroupRequestData clientData,
        short version,
        String shadowGroupId,
        MultiplexMembership.ShadowBinding shadow,
        String shadowInstanceId,
        List<SyncGroupRequestData.SyncGroupRequestAssignment> assignments
    ) {
        // The generation and member id come from the shadow binding, because the backend group
        // knows only its own ids. The protocol type and name, and the request version, are copied
        // from the client.
        SyncGroupRequestData shadowData = new SyncGroupRequestData()
            .setGroupId(shadowGroupId)
            .setGenerationId(shadow.shadowGenerationId())
            .setMemberId(shadow.shadowMemberId())
            .setGroupInstanceId(shadowInstanceId)
            .setProtocolType(clientData.protocolType())
            .setProtocolName(clientData.protocolName())
            .setAssignments(assignments);
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.SYNC_GROUP, version, shadowData);
    }

    private static byte[] serializeAssignment(ConsumerPartitionAssignor.Assignment assignment) {
        ByteBuffer encoded = ConsumerProtocol.serializeAssignment(assignment);
        // Copies only the bytes between position and limit of the encoded buffer, so the array
        // holds the serialized assignment and nothing else.
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }
}
