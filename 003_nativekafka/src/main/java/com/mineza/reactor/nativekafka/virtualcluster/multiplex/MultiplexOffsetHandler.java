/*
 * Splits a client's offset commit or offset fetch for one group on a virtual cluster into one
 * request per backing cluster. Each per-cluster request goes to that cluster's shadow group, and
 * the replies are merged back into one response in the client's topic order. Before grouping
 * topics by cluster, each named-topic path checks the topic index and runs one metadata refresh if
 * any topic is missing. Commits are gated by a membership looked up first in the classic store and
 * then in the KIP-848 store; fetches skip that check. "All topics" fetches fan out over the
 * clusters the group store lists for the group. Each per-cluster call turns its own failure into a
 * NOT_COORDINATOR answer, so one cluster's failed call does not fail the zip that waits for all of
 * them.
 */
package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetCommitResponse;
import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.OffsetFetchResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Routes OFFSET_COMMIT / OFFSET_FETCH (flat and multi-group shapes)
 * onto the per-cluster shadow group ids, then stitches the per-cluster
 * responses back into one client-facing reply.
 *
 * <ul>
 *   <li>{@link #commit}: groups commit topics by the cluster that owns
 *       them ({@link TopicClusterIndexService}); fires one OFFSET_COMMIT
 *       per cluster with {@code groupId = ShadowNamer.groupId(parent,
 *       clusterIdx)}; aggregates the per-cluster responses into one
 *       reply, stamping {@code Errors.NOT_COORDINATOR} on the topics of
 *       any cluster whose call failed.</li>
 *   <li>{@link #fetch}: groups fetched topics by cluster, fires one
 *       OFFSET_FETCH per cluster, stitches the per-cluster responses
 *       together. {@code topics=null} ("all topics") iterates
 *       {@link GroupMultiplexStore#rxClustersFor}. Requests carrying
 *       {@code groups[]} are handled group by group.</li>
 * </ul>
 *
 * <h3>Upfront errors</h3>
 * At commit time an unknown member id yields
 * {@code Errors.UNKNOWN_MEMBER_ID} and a generation mismatch yields
 * {@code Errors.ILLEGAL_GENERATION}, both without firing any upstream
 * OFFSET_COMMIT for the affected topics.
 * Topics missing from {@link TopicClusterIndexService} even after a
 * metadata refresh (or, for commits, on a cluster the member has no
 * shadow on) get {@code Errors.UNKNOWN_TOPIC_OR_PARTITION}.
 */
public class MultiplexOffsetHandler {

    /**
     * Shared logger. The flat paths reach it through the execution context's withLogger; the
     * groups[] paths have no context, so they call it directly.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexOffsetHandler.class);

    /**
     * Classic group memberships, consulted first by membership(). Also the group-to-clusters index
     * that the "all topics" fetches read through rxClustersFor.
     */
    private final GroupMultiplexStore store;
    /** The KIP-848 memberships, whose commits carry the virtual member id and epoch. */
    private final ConsumerGroupMultiplexStore consumerGroupStore;
    /**
     * Maps a topic name to the index of the backing cluster that owns it. An empty result means
     * the topic is not indexed, which triggers a refresh and, if it is still missing afterwards,
     * an UNKNOWN_TOPIC_OR_PARTITION stamp.
     */
    private final TopicClusterIndexService topicIndex;
    /**
     * Used only by refreshIfMissing, and only when a requested topic is absent from the topic
     * index.
     */
    private final MetadataCacheService metadataCacheService;

    /**
     * Only stores its collaborators; the handler keeps no per-request state, so every request path
     * works purely from its arguments and these services.
     */
    public MultiplexOffsetHandler(
        GroupMultiplexStore store,
        ConsumerGroupMultiplexStore consumerGroupStore,
        TopicClusterIndexService topicIndex,
        MetadataCacheService metadataCacheService
    ) {
        this.store = store;
        this.consumerGroupStore = consumerGroupStore;
        this.topicIndex = topicIndex;
        this.metadataCacheService = metadataCacheService;
    }

    /**
     * Completes at once when every name already resolves, which includes an empty list, since
     * anyMatch is then false. Otherwise it triggers a single metadata refresh through the sender.
     * Callers chain their resolve step after it with andThen, so the index is read again only
     * after the refresh has finished.
     */
    private Completable refreshIfMissing(List<String> topicNames, ClusterRequestSender sender) {
        boolean anyMissing = topicNames.stream().anyMatch(name -> topicIndex.getClusterIndex(Topic.byName(name)).isEmpty());
        if (!anyMissing) {
            return Completable.complete();
        }
        // The refreshed value is dropped and any refresh failure is swallowed, so the request
        // still goes ahead. Topics that remain unresolved are then stamped
        // UNKNOWN_TOPIC_OR_PARTITION by the resolve step instead of the whole request failing.
        return metadataCacheService.refresh(sender).ignoreElement().onErrorComplete();
    }

    // ============================================================
    // OFFSET_COMMIT
    // ============================================================

    /**
     * Fan an OFFSET_COMMIT across the clusters that own the requested
     * topics, after refreshing metadata if any topic is not yet indexed.
     * Per-cluster upstream failures collapse into {@code NOT_COORDINATOR}
     * stamps so the user-facing connection stays alive.
     */
    public Single<OffsetCommitResponseData> commit(
        KafkaExecutionContextInternal execCtx,
        OffsetCommitRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        // Only topic names feed the refresh decision; partitions are looked at later, when topics
        // are grouped and stamped.
        List<String> names = request.data().topics().stream().map(OffsetCommitRequestData.OffsetCommitRequestTopic::name).toList();
        // Single.defer postpones commitResolved until subscription after the refresh. Calling it
        // eagerly would read the topic index and build the shadow frames before the refresh could
        // add the missing topics.
        return refreshIfMissing(names, sender).andThen(Single.defer(() -> commitResolved(execCtx, request, apiId, sender)));
    }

    /**
     * The member's classic membership or, failing that, its KIP-848 one seen the same way: the
     * virtual member epoch as its generation, each shadow's member epoch as the shadow generation.
     */
    public Maybe<MultiplexMembership> membership(String apiId, String groupId, String memberId) {
        // The KIP-848 lookup is only subscribed when the classic lookup completes empty. The
        // result is empty when neither store knows the member, and commit turns that into
        // UNKNOWN_MEMBER_ID.
        return store.rxGet(apiId, groupId, memberId).switchIfEmpty(
            consumerGroupStore.rxGet(apiId, groupId, memberId).map(member -> {
                // Re-keys each KIP-848 shadow by cluster index into the same binding type classic
                // memberships expose. Commit can then call shadowsByCluster().get(clusterIndex)
                // without knowing which store the member came from.
                Map<Integer, MultiplexMembership.ShadowBinding> shadows = new HashMap<>();
                member.shadowsByCluster().forEach((cluster, shadow) ->
                    shadows.put(cluster, new MultiplexMembership.ShadowBinding(shadow.shadowMemberId(), shadow.shadowMemberEpoch())));
                return new MultiplexMembership(member.virtualMemberId(), member.virtualMemberEpoch(), shadows);
            })
        );
    }

    private Single<OffsetCommitResponseData> commitResolved(
        KafkaExecutionContextInternal execCtx,
        OffsetCommitRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        OffsetCommitRequestData clientData = request.data();
        short version = request.version();
        String clientGroupId = clientData.groupId();
        String clientMemberId = clientData.memberId();
        // Holds the generation id for classic members or the member epoch for KIP-848 members.
        // Either way it is compared against the membership's clientGenerationId below.
        int clientGenerationId = clientData.generationIdOrMemberEpoch();

        // Membership check — gates the entire commit. Unknown member →
        // UNKNOWN_MEMBER_ID. No memberId at all → fall through with no
        // membership stamping; the per-cluster upstream commits will
        // surface their own errors.
        boolean hasMemberId = clientMemberId != null && !clientMemberId.isEmpty();
        // With no member id the lookup is an empty Maybe, so the flow below runs with membership
        // null and no restriction on which clusters may receive the commit.
        var membershipLookup = hasMemberId ? membership(apiId, clientGroupId, clientMemberId) : Maybe.<MultiplexMembership>empty();

        // Wrapping the lookup in Optional turns an empty result into a value. flatMap therefore
        // always runs, and the method yields a Single rather than a Maybe that could complete
        // without a reply.
        return membershipLookup
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(mOpt -> {
                MultiplexMembership membership = mOpt.orElse(null);
                Errors membershipError = null;
                // Example: memberId "m1" is given but absent from both stores, which gives
                // UNKNOWN_MEMBER_ID. A known member whose stored generation is 5 while the request
                // carries 4 gives ILLEGAL_GENERATION.
                if (hasMemberId && membership == null) {
                    membershipError = Errors.UNKNOWN_MEMBER_ID;
                } else if (membership != null && membership.clientGenerationId() != clientGenerationId) {
                    // Generation moved on under us — client should
                    // rejoin. Vend ILLEGAL_GENERATION.
                    membershipError = Errors.ILLEGAL_GENERATION;
                }

                // Group requested topics by the cluster that owns each one.
                Map<Integer, List<OffsetCommitRequestData.OffsetCommitRequestTopic>> commitsByCluster = new LinkedHashMap<>();
                // Topics answered here without any upstream call. They are merged with the
                // per-cluster results by name in assembleCommitResponse.
                List<OffsetCommitResponseData.OffsetCommitResponseTopic> upfrontErrors = new ArrayList<>();
                // The clusters on which the member holds a shadow. Null means there is no
                // membership, and then any cluster the index knows is accepted.
                Set<Integer> allowedClusters = membership == null ? null : membership.shadowsByCluster().keySet();
                for (OffsetCommitRequestData.OffsetCommitRequestTopic topic : clientData.topics()) {
                    OptionalInt cluster = topicIndex.getClusterIndex(Topic.byName(topic.name()));
                    // The cluster check runs before the membership error. A topic unknown to the
                    // index, or owned by a cluster where the member has no shadow, therefore gets
                    // UNKNOWN_TOPIC_OR_PARTITION even when the member is unknown or stale.
                    // Example: shadows on {0, 1} and a topic owned by cluster 2 gives
                    // UNKNOWN_TOPIC_OR_PARTITION.
                    if (cluster.isEmpty() || (allowedClusters != null && !allowedClusters.contains(cluster.getAsInt()))) {
                        upfrontErrors.add(stampCommitTopic(topic, Errors.UNKNOWN_TOPIC_OR_PARTITION));
                        continue;
                    }
                    // Once a membership error is set, it stamps every topic that passed the
                    // cluster check. commitsByCluster stays empty and no upstream OFFSET_COMMIT is
                    // sent.
                    if (membershipError != null) {
                        upfrontErrors.add(stampCommitTopic(topic, membershipError));
                        continue;
                    }
                    // LinkedHashMap keeps clusters in the order their first topic appears in the
                    // request. That fixes the order of the calls handed to zip and so the order of
                    // results assembleCommitResponse sees.
                    commitsByCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(topic);
                }

                // Needed because Single.zip over an empty list signals NoSuchElementException
                // instead of a value. Reaching here means every topic was answered upfront, which
                // is also the path taken for an empty topic list.
                if (commitsByCluster.isEmpty()) {
                    return Single.just(
                        new OffsetCommitResponseData().setTopics(upfrontErrors).setThrottleTimeMs(0)
                    );
                }

                // Fire one OFFSET_COMMIT per cluster, aggregate.
                List<Single<List<OffsetCommitResponseData.OffsetCommitResponseTopic>>> calls = commitsByCluster
                    .entrySet()
                    .stream()
                    .map(e -> {
                        int clusterIndex = e.getKey();
                        List<OffsetCommitRequestData.OffsetCommitRequestTopic> shadowTopics = e.getValue();
                        // Null when the commit carries no membership. buildShadowCommitFrame then
                        // passes the client's member id and generation through unchanged.
                        MultiplexMembership.ShadowBinding binding =
                            membership == null ? null : membership.shadowsByCluster().get(clusterIndex);
                        KafkaFrame shadowFrame = buildShadowCommitFrame(clientData, version, clusterIndex, binding, shadowTopics);
                        // The header is captured before sending so that the reply can be parsed
                        // against the request that produced it.
                        RequestHeader shadowHeader = shadowFrame.requestHeader();
                        return sender
                            .send(clusterIndex, shadowFrame)
                            .map(responseFrame -> {
                                // The cast relies on the shadow frame having been built for
                                // OFFSET_COMMIT. Because onErrorReturn follows this map, a failure
                                // while decoding is also turned into NOT_COORDINATOR stamps.
                                OffsetCommitResponse resp = (OffsetCommitResponse) responseFrame.responseBody(shadowHeader);
                                // Topic names are not rewritten for shadows, so this cluster's
                                // result names match the client's names and can be merged by name.
                                return List.copyOf(resp.data().topics());
                            })
                            .onErrorReturn(err -> {
                                execCtx
                                    .withLogger(log)
                                    .debug("OFFSET_COMMIT to cluster {} errored: {}; stamping NOT_COORDINATOR on its topics", clusterIndex, err.toString());
                                // Every partition of every topic sent to this cluster gets
                                // NOT_COORDINATOR, which Kafka clients treat as retriable, instead
                                // of the whole zip failing.
                                return shadowTopics.stream().map(t -> stampCommitTopic(t, Errors.NOT_COORDINATOR)).toList();
                            });
                    })
                    .toList();

                // zip waits for every cluster's call and passes the lists as an Object[] in call
                // order. A cluster that answered with its own error codes is passed on as is.
                return Single.zip(calls, results -> assembleCommitResponse(clientData.topics(), upfrontErrors, results));
            });
    }

    /**
     * Merges upfront errors and per-cluster results by topic name, then lays them out in the
     * client's topic order. Upstream entries are put after upfront ones, so they win on a name
     * clash. A topic named twice in the request gets the same merged entry twice.
     */
    private OffsetCommitResponseData assembleCommitResponse(
        List<OffsetCommitRequestData.OffsetCommitRequestTopic> clientTopics,
        List<OffsetCommitResponseData.OffsetCommitResponseTopic> upfrontErrors,
        Object[] perCluster
    ) {
        Map<String, OffsetCommitResponseData.OffsetCommitResponseTopic> byName = new HashMap<>();
        for (OffsetCommitResponseData.OffsetCommitResponseTopic t : upfrontErrors) {
            byName.put(t.name(), t);
        }
        // Each element is the List built by one call in commitResolved, hence the unchecked cast.
        for (Object o : perCluster) {
            @SuppressWarnings("unchecked")
            List<OffsetCommitResponseData.OffsetCommitResponseTopic> list = (List<OffsetCommitResponseData.OffsetCommitResponseTopic>) o;
            for (OffsetCommitResponseData.OffsetCommitResponseTopic t : list) {
                byName.put(t.name(), t);
            }
        }
        // Echo client topic order to keep response shape stable.
        List<OffsetCommitResponseData.OffsetCommitResponseTopic> ordered = new ArrayList<>(clientTopics.size());
        for (OffsetCommitRequestData.OffsetCommitRequestTopic clientTopic : clientTopics) {
            OffsetCommitResponseData.OffsetCommitResponseTopic t = byName.get(clientTopic.name());
            // A topic that was sent upstream but is absent from its cluster's reply is stamped
            // UNKNOWN_TOPIC_OR_PARTITION rather than dropped. The reply thus holds exactly one
            // entry per requested topic.
            ordered.add(t != null ? t : stampCommitTopic(clientTopic, Errors.UNKNOWN_TOPIC_OR_PARTITION));
        }
        // Per-cluster throttle times are not carried over; the merged reply always reports zero.
        return new OffsetCommitResponseData().setTopics(ordered).setThrottleTimeMs(0);
    }

    /**
     * Answers each requested partition with the same error code, keeping the partition indexes in
     * request order. A topic with no partitions yields an empty partition list.
     */
    private static OffsetCommitResponseData.OffsetCommitResponseTopic stampCommitTopic(
        OffsetCommitRequestData.OffsetCommitRequestTopic topic,
        Errors error
    ) {
        List<OffsetCommitResponseData.OffsetCommitResponsePartition> partitions = new ArrayList<>(topic.partitions().size());
        for (OffsetCommitRequestData.OffsetCommitRequestPartition p : topic.partitions()) {
            partitions.add(
                new OffsetCommitResponseData.OffsetCommitResponsePartition()
                    .setPartitionIndex(p.partitionIndex())
                    .setErrorCode(error.code())
            );
        }
        return new OffsetCommitResponseData.OffsetCommitResponseTopic().setName(topic.name()).setPartitions(partitions);
    }

    /**
     * Builds the commit for one cluster at the client's API version. The group id and static
     * instance id are mapped to that cluster through ShadowNamer, retention time is copied, and
     * only the topics this cluster owns are included.
     */
    private static KafkaFrame buildShadowCommitFrame(
        OffsetCommitRequestData clientData,
        short version,
        int clusterIndex,
        MultiplexMembership.ShadowBinding binding,
        List<OffsetCommitRequestData.OffsetCommitRequestTopic> shadowTopics
    ) {
        // Only the fields set here are carried over; any other field of the client request keeps
        // the new object's default.
        OffsetCommitRequestData shadowData = new OffsetCommitRequestData()
            .setGroupId(ShadowNamer.groupId(clientData.groupId(), clusterIndex))
            // Use the shadow member's generation and member id when a
            // binding is known; otherwise pass the client's values through.
            .setGenerationIdOrMemberEpoch(binding != null ? binding.shadowGenerationId() : clientData.generationIdOrMemberEpoch())
            .setMemberId(binding != null ? binding.shadowMemberId() : clientData.memberId())
            .setGroupInstanceId(ShadowNamer.instanceId(clientData.groupInstanceId(), clusterIndex))
            .setRetentionTimeMs(clientData.retentionTimeMs())
            .setTopics(new ArrayList<>(shadowTopics));
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.OFFSET_COMMIT, version, shadowData);
    }

    // ============================================================
    // OFFSET_FETCH
    // ============================================================

    /**
     * Fan an OFFSET_FETCH across the clusters that own the requested
     * topics. Requests carrying {@code groups[]} are handled by
     * {@link #fetchMultiGroup}. A {@code null} topics list (= "all
     * topics") iterates the clusters known to host the parent group via
     * {@link GroupMultiplexStore#rxClustersFor}.
     */
    public Single<OffsetFetchResponseData> fetch(
        KafkaExecutionContextInternal execCtx,
        OffsetFetchRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        OffsetFetchRequestData clientData = request.data();

        // Multi-group path — handled before the flat topics check,
        // since topics live inside groups[] there.
        if (clientData.groups() != null && !clientData.groups().isEmpty()) {
            // No refresh is done at this level; fetchSingleGroupV8 runs its own refresh check for
            // each group.
            return fetchMultiGroup(request, apiId, sender);
        }

        List<OffsetFetchRequestData.OffsetFetchRequestTopic> requestedTopics = clientData.topics();
        // A null list means all topics. An empty list is different: it takes the resolved path and
        // is answered with no topics and top-level NONE.
        if (requestedTopics == null) {
            // "Fetch all topics": iterate clusters known for this group.
            return fetchAllTopics(execCtx, clientData, request.version(), apiId, sender);
        }

        List<String> names = requestedTopics.stream().map(OffsetFetchRequestData.OffsetFetchRequestTopic::name).toList();
        // As in commit, defer makes fetchResolved read the topic index only after any refresh has
        // completed.
        return refreshIfMissing(names, sender).andThen(Single.defer(() -> fetchResolved(execCtx, request, apiId, sender)));
    }

    private Single<OffsetFetchResponseData> fetchResolved(
        KafkaExecutionContextInternal execCtx,
        OffsetFetchRequest request,
        String apiId,
        ClusterRequestSender sender
    ) {
        OffsetFetchRequestData clientData = request.data();
        short version = request.version();
        // Non-null here, because fetch sends a null topics list to fetchAllTopics instead.
        List<OffsetFetchRequestData.OffsetFetchRequestTopic> requestedTopics = clientData.topics();

        Map<Integer, List<OffsetFetchRequestData.OffsetFetchRequestTopic>> fetchByCluster = new LinkedHashMap<>();
        List<OffsetFetchResponseData.OffsetFetchResponseTopic> upfrontErrors = new ArrayList<>();
        // Remembers each resolved topic's cluster. assembleFetchResponse uses it to give a topic
        // missing from its cluster's reply that cluster's top-level error.
        Map<String, Integer> topicToCluster = new HashMap<>();
        for (OffsetFetchRequestData.OffsetFetchRequestTopic topic : requestedTopics) {
            OptionalInt cluster = topicIndex.getClusterIndex(Topic.byName(topic.name()));
            // Unlike commit there is no membership check here. Any topic the index knows is
            // fetched from its owning cluster.
            if (cluster.isEmpty()) {
                upfrontErrors.add(stampFetchTopic(topic, Errors.UNKNOWN_TOPIC_OR_PARTITION));
                continue;
            }
            topicToCluster.put(topic.name(), cluster.getAsInt());
            fetchByCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(topic);
        }

        // Same zip guard as in commit. When no topic resolves, the reply holds only the upfront
        // errors, with top-level NONE.
        if (fetchByCluster.isEmpty()) {
            return Single.just(
                new OffsetFetchResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setTopics(upfrontErrors)
                    .setThrottleTimeMs(0)
            );
        }

        List<Single<ShadowFetchResult>> calls = fetchByCluster
            .entrySet()
            .stream()
            .map(e -> {
                int clusterIndex = e.getKey();
                List<OffsetFetchRequestData.OffsetFetchRequestTopic> shadowTopics = e.getValue();
                // The shadow request carries this cluster's topics only, and the group id becomes
                // that cluster's shadow group.
                KafkaFrame shadowFrame = buildShadowFetchFrame(clientData, version, clusterIndex, shadowTopics);
                RequestHeader shadowHeader = shadowFrame.requestHeader();
                return sender
                    .send(clusterIndex, shadowFrame)
                    .map(responseFrame -> {
                        OffsetFetchResponse resp = (OffsetFetchResponse) responseFrame.responseBody(shadowHeader);
                        return new ShadowFetchResult(clusterIndex, resp.data());
                    })
                    .onErrorReturn(err -> {
                        execCtx
                            .withLogger(log)
                            .debug("OFFSET_FETCH to cluster {} errored: {}; surfacing NOT_COORDINATOR for its topics", clusterIndex, err.toString());
                        // The synthetic reply carries NOT_COORDINATOR both at top level and on
                        // each of this cluster's topics. The merge finds those topics by name and
                        // also raises the merged top-level error.
                        OffsetFetchResponseData synthetic = new OffsetFetchResponseData()
                            .setErrorCode(Errors.NOT_COORDINATOR.code())
                            .setTopics(shadowTopics.stream().map(t -> stampFetchTopic(t, Errors.NOT_COORDINATOR)).toList());
                        return new ShadowFetchResult(clusterIndex, synthetic);
                    });
            })
            .toList();

        // Results arrive as an Object[] of ShadowFetchResult in the cluster order of
        // fetchByCluster.
        return Single.zip(calls, results -> assembleFetchResponse(requestedTopics, upfrontErrors, topicToCluster, results));
    }

    /**
     * Uses the same merge-by-name as assembleCommitResponse. Any cluster's non-NONE top-level
     * error becomes the merged reply's error code, with the later cluster in call order winning.
     * Example: cluster 0 returns NONE and cluster 1 returns NOT_COORDINATOR, so the reply carries
     * NOT_COORDINATOR.
     */
    private OffsetFetchResponseData assembleFetchResponse(
        List<OffsetFetchRequestData.OffsetFetchRequestTopic> requestedTopics,
        List<OffsetFetchResponseData.OffsetFetchResponseTopic> upfrontErrors,
        Map<String, Integer> topicToCluster,
        Object[] perCluster
    ) {
        Map<String, OffsetFetchResponseData.OffsetFetchResponseTopic> byName = new HashMap<>();
        for (OffsetFetchResponseData.OffsetFetchResponseTopic t : upfrontErrors) {
            byName.put(t.name(), t);
        }
        short lastTopLevelError = Errors.NONE.code();
        // Top-level errors per cluster, consulted only for topics that cluster left out of its
        // reply.
        Map<Integer, Short> clusterTopLevelError = new HashMap<>();
        for (Object o : perCluster) {
            ShadowFetchResult r = (ShadowFetchResult) o;
            if (r.data.errorCode() != Errors.NONE.code()) {
                lastTopLevelError = r.data.errorCode();
                clusterTopLevelError.put(r.clusterIndex, r.data.errorCode());
            }
            // A cluster reply with a null topic list is skipped rather than iterated.
            if (r.data.topics() != null) {
                for (OffsetFetchResponseData.OffsetFetchResponseTopic t : r.data.topics()) {
                    byName.put(t.name(), t);
                }
            }
        }
        List<OffsetFetchResponseData.OffsetFetchResponseTopic> ordered = new ArrayList<>(requestedTopics.size());
        for (OffsetFetchRequestData.OffsetFetchRequestTopic clientTopic : requestedTopics) {
            OffsetFetchResponseData.OffsetFetchResponseTopic t = byName.get(clientTopic.name());
            if (t != null) {
                ordered.add(t);
                continue;
            }
            // Topic missing from response — fall back to the cluster's
            // top-level error if any, else UNKNOWN.
            Integer cluster = topicToCluster.get(clientTopic.name());
            // Example: topic "a" resolved to cluster 1, and cluster 1 answered
            // COORDINATOR_LOAD_IN_PROGRESS at top level with no topics, so "a" is stamped with
            // that error. A missing topic whose cluster reported no top-level error gets
            // UNKNOWN_TOPIC_OR_PARTITION.
            Errors err = cluster != null && clusterTopLevelError.containsKey(cluster)
                ? Errors.forCode(clusterTopLevelError.get(cluster))
                : Errors.UNKNOWN_TOPIC_OR_PARTITION;
            ordered.add(stampFetchTopic(clientTopic, err));
        }
        // Throttle time is again fixed at zero. The top-level error may be NONE even when
        // individual topics carry errors.
        return new OffsetFetchResponseData().setErrorCode(lastTopLevelError).setTopics(ordered).setThrottleTimeMs(0);
    }

    /**
     * Answers each requested partition index with OffsetFetchResponse.INVALID_OFFSET (-1) and the
     * given error, for the flat response shape. The topic name is kept and every other partition
     * field is left at its default.
     */
    private static OffsetFetchResponseData.OffsetFetchResponseTopic stampFetchTopic(
        OffsetFetchRequestData.OffsetFetchRequestTopic topic,
        Errors error
    ) {
        List<OffsetFetchResponseData.OffsetFetchResponsePartition> partitions = new ArrayList<>(topic.partitionIndexes().size());
        for (Integer p : topic.partitionIndexes()) {
            partitions.add(
                new OffsetFetchResponseData.OffsetFetchResponsePartition()
                    .setPartitionIndex(p)
                    .setCommittedOffset(OffsetFetchResponse.INVALID_OFFSET)
                    .setErrorCode(error.code())
            );
        }
        return new OffsetFetchResponseData.OffsetFetchResponseTopic().setName(topic.name()).setPartitions(partitions);
    }

    /**
     * Builds the flat-shape fetch for one cluster's shadow group at the client's version, copying
     * requireStable. A null shadowTopics stays null, which asks the cluster for every topic the
     * shadow group has committed; a non-null list is copied.
     */
    private static KafkaFrame buildShadowFetchFrame(
        OffsetFetchRequestData clientData,
        short version,
        int clusterIndex,
        List<OffsetFetchRequestData.OffsetFetchRequestTopic> shadowTopics
    ) {
        OffsetFetchRequestData shadowData = new OffsetFetchRequestData()
            .setGroupId(ShadowNamer.groupId(clientData.groupId(), clusterIndex))
            .setTopics(shadowTopics == null ? null : new ArrayList<>(shadowTopics))
            .setRequireStable(clientData.requireStable());
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.OFFSET_FETCH, version, shadowData);
    }

    // ------------------------------------------------------------
    // Multi-group OFFSET_FETCH (groups[] request shape)
    // ------------------------------------------------------------

    /**
     * Handle an OFFSET_FETCH carrying one or more
     * {@code OffsetFetchRequestGroup}s, each with its own
     * {@code groupId} + topics list. Every group is fetched
     * independently and the results are returned in request order.
     */
    private Single<OffsetFetchResponseData> fetchMultiGroup(OffsetFetchRequest request, String apiId, ClusterRequestSender sender) {
        OffsetFetchRequestData clientData = request.data();
        short version = request.version();
        // In the groups[] shape requireStable is request-wide, so the same flag goes into every
        // group's shadow requests.
        boolean requireStable = clientData.requireStable();
        // Fire one OffsetFetch per group (parallel + zip).
        List<Single<OffsetFetchResponseData.OffsetFetchResponseGroup>> calls = clientData
            .groups()
            .stream()
            .map(group -> fetchSingleGroupV8(group, version, requireStable, apiId, sender))
            .toList();
        // zip keeps groups in request order. The list is never empty, since fetch only takes this
        // path when groups[] has entries.
        return Single.zip(
            calls,
            results -> {
                List<OffsetFetchResponseData.OffsetFetchResponseGroup> groups = new ArrayList<>(results.length);
                for (Object o : results) {
                    groups.add((OffsetFetchResponseData.OffsetFetchResponseGroup) o);
                }
                // No top-level error code is set; each group carries its own error code in this
                // shape, and throttle time is fixed at zero.
                return new OffsetFetchResponseData().setGroups(groups).setThrottleTimeMs(0);
            }
        );
    }

    /**
     * Handle one {@code OffsetFetchRequestGroup}. Topics may live
     * on different clusters; same fan-out + zip logic as the flat
     * {@link #fetchResolved} path, but the per-cluster call builds
     * a groups[]-shaped shadow frame and the responses are merged into
     * a single {@code OffsetFetchResponseGroup} keyed by the client's
     * original {@code groupId}.
     *
     * <p>With {@code topics=null} ("all topics for this group") the
     * clusters known to host the parent group are iterated instead,
     * see {@link #fetchAllTopicsV8}.
     */
    private Single<OffsetFetchResponseData.OffsetFetchResponseGroup>
        fetchSingleGroupV8(
            OffsetFetchRequestData.OffsetFetchRequestGroup group,
            short version,
            boolean requireStable,
            String apiId,
            ClusterRequestSender sender
        ) {
        // Null topics means all topics for this group. It is resolved through the
        // group-to-clusters index rather than the topic index, so no refresh is attempted.
        List<OffsetFetchRequestData.OffsetFetchRequestTopics> requestedTopics = group.topics();
        if (requestedTopics == null) {
            return fetchAllTopicsV8(group.groupId(), version, requireStable, apiId, sender);
        }
        List<String> names = requestedTopics
            .stream()
            .map(OffsetFetchRequestData.OffsetFetchRequestTopics::name)
            .toList();
        // Each group runs its own refresh check, so a request naming several groups with unknown
        // topics may trigger more than one refresh.
        return refreshIfMissing(names, sender)
            .andThen(Single.defer(() -> fetchSingleGroupV8Resolved(group, version, requireStable, apiId, sender)));
    }

    private Single<OffsetFetchResponseData.OffsetFetchResponseGroup>
        fetchSingleGroupV8Resolved(
            OffsetFetchRequestData.OffsetFetchRequestGroup group,
            short version,
            boolean requireStable,
            String apiId,
            ClusterRequestSender sender
        ) {
        String clientGroupId = group.groupId();
        List<OffsetFetchRequestData.OffsetFetchRequestTopics> requestedTopics = group.topics();

        // Same per-cluster grouping as fetchResolved, using the groups[] request and response
        // types.
        Map<Integer, List<OffsetFetchRequestData.OffsetFetchRequestTopics>> fetchByCluster = new LinkedHashMap<>();
        List<OffsetFetchResponseData.OffsetFetchResponseTopics> upfrontErrors = new ArrayList<>();
        Map<String, Integer> topicToCluster = new HashMap<>();
        for (OffsetFetchRequestData.OffsetFetchRequestTopics topic : requestedTopics) {
            OptionalInt cluster = topicIndex.getClusterIndex(Topic.byName(topic.name()));
            if (cluster.isEmpty()) {
                upfrontErrors.add(stampFetchTopicsV8(topic, Errors.UNKNOWN_TOPIC_OR_PARTITION));
                continue;
            }
            topicToCluster.put(topic.name(), cluster.getAsInt());
            fetchByCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(topic);
        }

        // Zip guard for this group. When no topic resolves, the group reply holds only the upfront
        // errors, with group-level NONE.
        if (fetchByCluster.isEmpty()) {
            return Single.just(
                new OffsetFetchResponseData.OffsetFetchResponseGroup()
                    .setGroupId(clientGroupId)
                    .setTopics(upfrontErrors)
                    .setErrorCode(Errors.NONE.code())
            );
        }

        List<Single<ShadowFetchResultV8>> calls = fetchByCluster
            .entrySet()
            .stream()
            .map(e -> {
                int clusterIndex = e.getKey();
                List<OffsetFetchRequestData.OffsetFetchRequestTopics> shadowTopics = e.getValue();
                // Each shadow request carries exactly one group. assembleGroupResponseV8 therefore
                // reads the cluster's answer from groups[0].
                KafkaFrame shadowFrame = buildShadowFetchFrameV8(clientGroupId, version, requireStable, clusterIndex, shadowTopics);
                RequestHeader shadowHeader = shadowFrame.requestHeader();
                return sender
                    .send(clusterIndex, shadowFrame)
                    .map(responseFrame -> {
                        OffsetFetchResponse resp = (OffsetFetchResponse) responseFrame.responseBody(shadowHeader);
                        return new ShadowFetchResultV8(clusterIndex, resp.data());
                    })
                    .onErrorReturn(err -> {
                        log.debug(
                            "OFFSET_FETCH multi-group to cluster {} errored: {}; surfacing NOT_COORDINATOR for its topics",
                            clusterIndex,
                            err.toString()
                        );
                        // Synthetic response with groups[0]=shadow result
                        // marked NOT_COORDINATOR for every requested topic.
                        OffsetFetchResponseData.OffsetFetchResponseGroup syntheticGroup =
                            new OffsetFetchResponseData.OffsetFetchResponseGroup()
                                .setGroupId(ShadowNamer.groupId(clientGroupId, clusterIndex))
                                .setErrorCode(Errors.NOT_COORDINATOR.code())
                                .setTopics(
                                    shadowTopics
                                        .stream()
                                        .map(t -> stampFetchTopicsV8(t, Errors.NOT_COORDINATOR))
                                        .toList()
                                );
                        OffsetFetchResponseData synthetic = new OffsetFetchResponseData().setGroups(List.of(syntheticGroup));
                        return new ShadowFetchResultV8(clusterIndex, synthetic);
                    });
            })
            .toList();

        // The merged group is keyed by the client's group id, not by any shadow id.
        return Single.zip(calls, results -> assembleGroupResponseV8(clientGroupId, requestedTopics, upfrontErrors, topicToCluster, results));
    }

    /**
     * Works like assembleFetchResponse, but reads each cluster's group-level error and topics from
     * groups[0]. The last non-NONE group error in call order becomes the client group's error.
     */
    private OffsetFetchResponseData.OffsetFetchResponseGroup
        assembleGroupResponseV8(
            String clientGroupId,
            List<OffsetFetchRequestData.OffsetFetchRequestTopics> requestedTopics,
            List<OffsetFetchResponseData.OffsetFetchResponseTopics> upfrontErrors,
            Map<String, Integer> topicToCluster,
            Object[] perCluster
        ) {
        // Index the per-cluster shadow responses by topic name (each
        // cluster's reply carries its result in groups[0]; we collapse
        // those into one client-facing group).
        Map<String, OffsetFetchResponseData.OffsetFetchResponseTopics> byName = new HashMap<>();
        for (OffsetFetchResponseData.OffsetFetchResponseTopics t : upfrontErrors) {
            byName.put(t.name(), t);
        }
        short lastGroupError = Errors.NONE.code();
        Map<Integer, Short> clusterTopLevelError = new HashMap<>();
        for (Object o : perCluster) {
            ShadowFetchResultV8 r = (ShadowFetchResultV8) o;
            // A reply with no groups contributes neither topics nor an error. The topics sent to
            // that cluster then fall back to UNKNOWN_TOPIC_OR_PARTITION below.
            if (r.data.groups() == null || r.data.groups().isEmpty()) {
                continue;
            }
            OffsetFetchResponseData.OffsetFetchResponseGroup shadowGroup = r.data.groups().get(0);
            if (shadowGroup.errorCode() != Errors.NONE.code()) {
                lastGroupError = shadowGroup.errorCode();
                clusterTopLevelError.put(r.clusterIndex, shadowGroup.errorCode());
            }
            if (shadowGroup.topics() != null) {
                for (OffsetFetchResponseData.OffsetFetchResponseTopics t : shadowGroup.topics()) {
                    byName.put(t.name(), t);
                }
            }
        }
        List<OffsetFetchResponseData.OffsetFetchResponseTopics> ordered = new ArrayList<>(requestedTopics.size());
        for (OffsetFetchRequestData.OffsetFetchRequestTopics clientTopic : requestedTopics) {
            OffsetFetchResponseData.OffsetFetchResponseTopics t = byName.get(clientTopic.name());
            if (t != null) {
                ordered.add(t);
                continue;
            }
            Integer cluster = topicToCluster.get(clientTopic.name());
            // Same fallback as the flat path. A topic missing from its cluster's reply takes that
            // cluster's group error if one was recorded, otherwise UNKNOWN_TOPIC_OR_PARTITION.
            Errors err = cluster != null && clusterTopLevelError.containsKey(cluster)
                ? Errors.forCode(clusterTopLevelError.get(cluster))
                : Errors.UNKNOWN_TOPIC_OR_PARTITION;
            ordered.add(stampFetchTopicsV8(clientTopic, err));
        }
        return new OffsetFetchResponseData.OffsetFetchResponseGroup()
            .setGroupId(clientGroupId)
            .setTopics(ordered)
            .setErrorCode(lastGroupError);
    }

    /**
     * The groups[] counterpart of stampFetchTopic. It also sets committedLeaderEpoch to
     * RecordBatch.NO_PARTITION_LEADER_EPOCH (-1), so each stamped partition reports neither an
     * offset nor an epoch.
     */
    private static OffsetFetchResponseData.OffsetFetchResponseTopics stampFetchTopicsV8(
        OffsetFetchRequestData.OffsetFetchRequestTopics topic,
        Errors error
    ) {
        List<OffsetFetchResponseData.OffsetFetchResponsePartitions> partitions =
            new ArrayList<>(topic.partitionIndexes().size());
        for (Integer p : topic.partitionIndexes()) {
            partitions.add(
                new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                    .setPartitionIndex(p)
                    .setCommittedOffset(OffsetFetchResponse.INVALID_OFFSET)
                    .setCommittedLeaderEpoch(RecordBatch.NO_PARTITION_LEADER_EPOCH)
                    .setErrorCode(error.code())
            );
        }
        return new OffsetFetchResponseData.OffsetFetchResponseTopics().setName(topic.name()).setPartitions(partitions);
    }

    /**
     * Wraps this cluster's topics in a one-element groups[] for its shadow group, copying the list
     * and carrying the request-wide requireStable flag.
     */
    private static KafkaFrame buildShadowFetchFrameV8(
        String clientGroupId,
        short version,
        boolean requireStable,
        int clusterIndex,
        List<OffsetFetchRequestData.OffsetFetchRequestTopics> shadowTopics
    ) {
        OffsetFetchRequestData.OffsetFetchRequestGroup shadowGroup =
            new OffsetFetchRequestData.OffsetFetchRequestGroup()
                .setGroupId(ShadowNamer.groupId(clientGroupId, clusterIndex))
                .setTopics(new ArrayList<>(shadowTopics));
        OffsetFetchRequestData shadowData = new OffsetFetchRequestData()
            .setGroups(List.of(shadowGroup))
            .setRequireStable(requireStable);
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.OFFSET_FETCH, version, shadowData);
    }

    /**
     * "Fetch all topics" for the flat request shape — the client passed
     * {@code topics=null}. Enumerates every cluster known to host the
     * parent group and fires a separate OFFSET_FETCH per cluster with
     * {@code topics=null} for that cluster's shadow group, at the
     * client's request version. The per-cluster topic lists are
     * concatenated into one reply; if no cluster is known, the reply
     * has an empty topic list.
     */
    private Single<OffsetFetchResponseData> fetchAllTopics(
        KafkaExecutionContextInternal execCtx,
        OffsetFetchRequestData clientData,
        short version,
        String apiId,
        ClusterRequestSender sender
    ) {
        String clientGroupId = clientData.groupId();
        return store
            .rxClustersFor(apiId, clientGroupId)
            .defaultIfEmpty(new int[0])
            .flatMap(clusters -> {
                // Besides producing the empty reply, this branch also keeps Single.zip from being
                // called with an empty list.
                if (clusters.length == 0) {
                    // No clusters known for the group — can't fan out;
                    // reply with empty topics + NONE.
                    execCtx
                        .withLogger(log)
                        .debug("OFFSET_FETCH 'all topics' for group '{}' but no group→clusters index; replying empty", clientGroupId);
                    return Single.just(
                        new OffsetFetchResponseData()
                            .setErrorCode(Errors.NONE.code())
                            .setTopics(new ArrayList<>())
                            .setThrottleTimeMs(0)
                    );
                }
                List<Single<ShadowFetchResult>> calls = new ArrayList<>(clusters.length);
                for (int clusterIndex : clusters) {
                    // Passing null makes buildShadowFetchFrame send topics=null, so each cluster
                    // reports every topic its shadow group has committed.
                    KafkaFrame shadowFrame = buildShadowFetchFrame(clientData, version, clusterIndex, null /* all topics */);
                    RequestHeader shadowHeader = shadowFrame.requestHeader();
                    calls.add(
                        sender
                            .send(clusterIndex, shadowFrame)
                            .map(responseFrame -> {
                                OffsetFetchResponse resp = (OffsetFetchResponse) responseFrame.responseBody(shadowHeader);
                                return new ShadowFetchResult(clusterIndex, resp.data());
                            })
                            .onErrorReturn(err -> {
                                execCtx
                                    .withLogger(log)
                                    .debug("OFFSET_FETCH 'all topics' to cluster {} errored: {}; surfacing NOT_COORDINATOR", clusterIndex, err.toString());
                                // A failed cluster contributes NOT_COORDINATOR at top level but no
                                // topics, because the set of topics it would have reported is not
                                // known.
                                return new ShadowFetchResult(
                                    clusterIndex,
                                    new OffsetFetchResponseData().setErrorCode(Errors.NOT_COORDINATOR.code()).setTopics(new ArrayList<>())
                                );
                            })
                    );
                }
                // Unlike the named-topic path, there is no requested list to reorder against; the
                // replies are simply concatenated.
                return Single.zip(calls, results -> mergeAllTopics(results));
            });
    }

    /**
     * Concatenates the clusters' topic lists in call order without removing duplicates, and keeps
     * the last non-NONE top-level error. Example: cluster 0 returns [a] with NONE and cluster 2
     * fails, so the reply holds [a] with NOT_COORDINATOR.
     */
    private OffsetFetchResponseData mergeAllTopics(Object[] perCluster) {
        List<OffsetFetchResponseData.OffsetFetchResponseTopic> all = new ArrayList<>();
        short lastTopLevelError = Errors.NONE.code();
        for (Object o : perCluster) {
            ShadowFetchResult r = (ShadowFetchResult) o;
            if (r.data.errorCode() != Errors.NONE.code()) {
                lastTopLevelError = r.data.errorCode();
            }
            if (r.data.topics() != null) {
                all.addAll(r.data.topics());
            }
        }
        return new OffsetFetchResponseData().setErrorCode(lastTopLevelError).setTopics(all).setThrottleTimeMs(0);
    }

    /**
     * "Fetch all topics for one group" — wildcard variant of
     * {@link #fetchSingleGroupV8}. Iterates the clusters known to host
     * the parent group via {@link GroupMultiplexStore#rxClustersFor},
     * fires one shadow OFFSET_FETCH per cluster (each with
     * {@code topics: null}), and merges the responses into a single
     * {@code OffsetFetchResponseGroup} keyed by the client's original
     * {@code groupId}.
     *
     * <p>If the cluster set is empty, replies with an empty topic list
     * and no error.
     */
    private Single<OffsetFetchResponseData.OffsetFetchResponseGroup>
        fetchAllTopicsV8(
            String clientGroupId,
            short version,
            boolean requireStable,
            String apiId,
            ClusterRequestSender sender
        ) {
        return store
            .rxClustersFor(apiId, clientGroupId)
            .defaultIfEmpty(new int[0])
            .flatMap(clusters -> {
                // This branch also keeps Single.zip from an empty list; the group is answered with
                // no topics and NONE.
                if (clusters.length == 0) {
                    log.debug(
                        "OFFSET_FETCH groups[{}].topics=null but no group→clusters index; replying empty",
                        clientGroupId
                    );
                    return Single.just(
                        new OffsetFetchResponseData.OffsetFetchResponseGroup()
                            .setGroupId(clientGroupId)
                            .setTopics(new ArrayList<>())
                            .setErrorCode(Errors.NONE.code())
                    );
                }
                List<Single<ShadowFetchResultV8>> calls = new ArrayList<>(clusters.length);
                for (int clusterIndex : clusters) {
                    KafkaFrame shadowFrame = buildShadowFetchAllFrameV8(clientGroupId, version, requireStable, clusterIndex);
                    RequestHeader shadowHeader = shadowFrame.requestHeader();
                    calls.add(
                        sender
                            .send(clusterIndex, shadowFrame)
                            .map(responseFrame -> {
                                OffsetFetchResponse resp = (OffsetFetchResponse) responseFrame.responseBody(shadowHeader);
                                return new ShadowFetchResultV8(clusterIndex, resp.data());
                            })
                            .onErrorReturn(err -> {
                                log.debug(
                                    "OFFSET_FETCH 'all topics' multi-group to cluster {} errored: {}; surfacing NOT_COORDINATOR",
                                    clusterIndex,
                                    err.toString()
                                );
                                // No topics are stamped here, because the topics this cluster's
                                // shadow would have reported are unknown; only the group error
                                // reaches the merge.
                                OffsetFetchResponseData.OffsetFetchResponseGroup syntheticGroup =
                                    new OffsetFetchResponseData.OffsetFetchResponseGroup()
                                        .setGroupId(ShadowNamer.groupId(clientGroupId, clusterIndex))
                                        .setErrorCode(Errors.NOT_COORDINATOR.code())
                                        .setTopics(new ArrayList<>());
                                return new ShadowFetchResultV8(
                                    clusterIndex,
                                    new OffsetFetchResponseData().setGroups(List.of(syntheticGroup))
                                );
                            })
                    );
                }
                // The merged group is keyed by the client's group id.
                return Single.zip(calls, results -> mergeAllTopicsV8(clientGroupId, results));
            });
    }

    /**
     * The groups[] counterpart of mergeAllTopics. It skips replies without groups, reads groups[0]
     * from the rest, concatenates their topics and keeps the last non-NONE group error.
     */
    private OffsetFetchResponseData.OffsetFetchResponseGroup
        mergeAllTopicsV8(String clientGroupId, Object[] perCluster) {
        List<OffsetFetchResponseData.OffsetFetchResponseTopics> all = new ArrayList<>();
        short lastGroupError = Errors.NONE.code();
        for (Object o : perCluster) {
            ShadowFetchResultV8 r = (ShadowFetchResultV8) o;
            if (r.data.groups() == null || r.data.groups().isEmpty()) {
                continue;
            }
            OffsetFetchResponseData.OffsetFetchResponseGroup shadowGroup = r.data.groups().get(0);
            if (shadowGroup.errorCode() != Errors.NONE.code()) {
                lastGroupError = shadowGroup.errorCode();
            }
            if (shadowGroup.topics() != null) {
                all.addAll(shadowGroup.topics());
            }
        }
        return new OffsetFetchResponseData.OffsetFetchResponseGroup()
            .setGroupId(clientGroupId)
            .setTopics(all)
            .setErrorCode(lastGroupError);
    }

    /**
     * Builds a one-group request whose explicit null topics asks the cluster for every topic
     * committed by this cluster's shadow group.
     */
    private static KafkaFrame buildShadowFetchAllFrameV8(
        String clientGroupId,
        short version,
        boolean requireStable,
        int clusterIndex
    ) {
        OffsetFetchRequestData.OffsetFetchRequestGroup shadowGroup =
            new OffsetFetchRequestData.OffsetFetchRequestGroup()
                .setGroupId(ShadowNamer.groupId(clientGroupId, clusterIndex))
                .setTopics(null);
        OffsetFetchRequestData shadowData = new OffsetFetchRequestData()
            .setGroups(List.of(shadowGroup))
            .setRequireStable(requireStable);
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.OFFSET_FETCH, version, shadowData);
    }

    /**
     * Pairs a cluster's flat-shape reply with its cluster index, which assembleFetchResponse needs
     * to attribute a top-level error to the topics that cluster owns.
     */
    private record ShadowFetchResult(int clusterIndex, OffsetFetchResponseData data) {}

    /** Paired with ShadowFetchResult; for the groups[] path the
     * OffsetFetchResponseData's {@code groups[0]} carries the shadow's
     * per-group result. */
    private record ShadowFetchResultV8(int clusterIndex, OffsetFetchResponseData data) {}
}
