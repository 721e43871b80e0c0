package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.CooldownGate;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.HeartbeatResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.HeartbeatResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Per-api Heartbeat handler: looks up the persisted gw-side membership,
 * fans the heartbeat out to every shadow the membership names, and
 * reduces N responses to one.
 *
 * <p><b>Per-shadow generationId.</b> Every shadow's heartbeat carries the
 * shadow's own generation
 * {@link MultiplexMembership.ShadowBinding#shadowGenerationId()} — NOT the
 * gw-allocated {@link MultiplexMembership#clientGenerationId()}.</p>
 *
 * <p><b>Local rejects.</b> When no gw-side membership exists, the handler
 * replies {@code UNKNOWN_MEMBER_ID} without forwarding upstream. When the
 * client's generationId differs from the persisted
 * {@code clientGenerationId}, it replies {@code ILLEGAL_GENERATION}. When
 * topics unresolved at join are now in cached metadata, or an assigned
 * topic's partition count changed, it replies
 * {@code REBALANCE_IN_PROGRESS}.</p>
 *
 * <p><b>Membership cleanup.</b> When {@link #reduceErrors} picks
 * {@link Errors#UNKNOWN_MEMBER_ID} or {@link Errors#ILLEGAL_GENERATION}
 * as the winner, the gw-side membership is removed as well, so the next
 * heartbeat for the same client identity lands in the empty-membership
 * branch.</p>
 */
public class MultiplexHeartbeatHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexHeartbeatHandler.class);

    private final GroupMultiplexStore store;

    private final MetadataCacheService metadataCache;

    /** Minimum interval between the background {@code Metadata} refreshes a Heartbeat triggers
     * while the membership still has unresolved topics. */
    private static final Duration UNRESOLVED_REFRESH_COOLDOWN = Duration.ofSeconds(30);

    /**
     * There is one gate per handler instance, so the refresh cooldown is shared by every group and
     * member this handler serves.
     */
    private final CooldownGate unresolvedRefreshGate = new CooldownGate(UNRESOLVED_REFRESH_COOLDOWN);

    /**
     * @param store         gw-side membership store
     * @param metadataCache source for the cached merged {@code Metadata}
     */
    public MultiplexHeartbeatHandler(GroupMultiplexStore store, MetadataCacheService metadataCache) {
        this.store = store;
        this.metadataCache = metadataCache;
    }

    /**
     * Dispatch a classic Heartbeat from the client to the appropriate
     * upstream shadows (or reply locally on the reject paths).
     *
     * @param execCtx    per-request execution state
     * @param request    parsed Heartbeat request
     * @param apiId      api the request belongs to
     * @param sender     per-cluster request transport
     * @return single the gw-side Heartbeat response
     */
    public Single<HeartbeatResponseData> handle(KafkaExecutionContextInternal execCtx,
                                                HeartbeatRequest request,
                                                String apiId,
                                                ClusterRequestSender sender) {
        HeartbeatRequestData clientData = request.data();
        final String clientGroupId = clientData.groupId();
        final String clientMemberId = clientData.memberId();
        final int clientGenerationId = clientData.generationId();
        final short version = request.version();

        // Converting the Maybe to an Optional lets the empty-store case be handled inside flatMap
        // as a normal branch rather than a completion.
        return store.rxGet(apiId, clientGroupId, clientMemberId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(found -> {
                MultiplexMembership membership = found.orElse(null);

                // No gw-side membership — reject without forwarding upstream.
                if (membership == null) {
                    execCtx.withLogger(log).debug(
                        "Heartbeat for group '{}' member '{}' on api '{}' has no multiplex membership; " +
                            "replying UNKNOWN_MEMBER_ID",
                        clientGroupId, clientMemberId, apiId);
                    return Single.just(errorResponse(Errors.UNKNOWN_MEMBER_ID));
                }

                // Client's generationId drifted from the persisted gw-side
                // generation; reject without forwarding upstream.
                if (membership.clientGenerationId() != clientGenerationId) {
                    execCtx.withLogger(log).debug(
                        "Heartbeat for group '{}' member '{}' carries generation {} but " +
                            "membership is at {}; replying ILLEGAL_GENERATION",
                        clientGroupId, clientMemberId, clientGenerationId,
                        membership.clientGenerationId());
                    return Single.just(errorResponse(Errors.ILLEGAL_GENERATION));
                }

                // Topics unresolved at join time now appear in cached metadata:
                // force a rejoin so they get assigned.
                Set<String> nowResolvable = unresolvedTopicsNowInMetadata(membership.unresolvedTopics());
                if (!nowResolvable.isEmpty()) {
                    execCtx.withLogger(log).debug(
                        "Heartbeat for group '{}' member '{}' can now resolve {}, unresolved when it " +
                            "joined; replying REBALANCE_IN_PROGRESS so they get assigned",
                        clientGroupId, clientMemberId, nowResolvable);
                    return Single.just(errorResponse(Errors.REBALANCE_IN_PROGRESS));
                }

                // This call does not wait for the refresh. The refreshed metadata only affects a
                // later heartbeat.
                refreshForStillUnresolved(membership.unresolvedTopics(), sender);

                // An assigned topic's partition count in cached metadata differs from the
                // count recorded at join: force a rejoin so the new partitions get assigned.
                Set<String> resized = topicsWhosePartitionCountChanged(membership.assignedPartitionCounts());
                if (!resized.isEmpty()) {
                    execCtx.withLogger(log).debug(
                        "Heartbeat for group '{}' member '{}' saw partition counts change for {}; " +
                            "replying REBALANCE_IN_PROGRESS so the new partitions get assigned",
                        clientGroupId, clientMemberId, resized);
                    return Single.just(errorResponse(Errors.REBALANCE_IN_PROGRESS));
                }

                // Steady state: fan the heartbeat out to every shadow, in cluster order, and reduce.
                List<Integer> orderedClusters = new ArrayList<>(membership.shadowsByCluster().keySet());
                Collections.sort(orderedClusters);

                List<Single<ShadowHeartbeatResult>> calls = orderedClusters.stream()
                    .map(clusterIndex -> {
                        MultiplexMembership.ShadowBinding shadow =
                            membership.shadowsByCluster().get(clusterIndex);
                        String shadowGroupId = ShadowNamer.groupId(
                            clientGroupId, clusterIndex);
                        String shadowInstanceId = ShadowNamer.instanceId(
                            clientData.groupInstanceId(), clusterIndex);

                        KafkaFrame shadowFrame = buildShadowHeartbeatFrame(
                            version, shadowGroupId, shadow, shadowInstanceId);
                        // The request header is kept so the response bytes can be parsed with the
                        // same header and version that were sent.
                        RequestHeader shadowHeader = shadowFrame.requestHeader();

                        return sender.send(clusterIndex, shadowFrame)
                            .map(responseFrame -> {
                                HeartbeatResponse resp =
                                    (HeartbeatResponse) responseFrame.responseBody(shadowHeader);
                                Errors error = Errors.forCode(resp.data().errorCode());
                                if (error != Errors.NONE) {
                                    execCtx.withLogger(log).debug(
                                        "Heartbeat to shadow '{}' as member '{}' at generation {} " +
                                            "returned {}",
                                        shadowGroupId, shadow.shadowMemberId(),
                                        shadow.shadowGenerationId(), error);
                                }
                                return new ShadowHeartbeatResult(clusterIndex, error);
                            })
                            .onErrorReturn(err -> {
                                execCtx.withLogger(log).debug(
                                    "Heartbeat to cluster {} errored: {}; stamping " +
                                        "COORDINATOR_NOT_AVAILABLE",
                                    clusterIndex, err.toString());
                                return new ShadowHeartbeatResult(clusterIndex,
                                    Errors.COORDINATOR_NOT_AVAILABLE);
                            });
                    })
                    .toList();

                // zip waits for every shadow. Results come back in orderedClusters order, whatever
                // order the replies arrive in.
                return Single.zip(calls, results -> results)
                    .flatMap(zipped -> reduceErrors(execCtx, apiId, clientGroupId,
                        clientMemberId, zipped));
            });
    }

    /**
     * Pick the most-severe per-cluster error and propagate it as the
     * client-visible result.
     *
     * <p><b>Severity order</b> (highest first):
     *
     * <ol>
     *   <li>{@link Errors#REBALANCE_IN_PROGRESS}.</li>
     *   <li>{@link Errors#UNKNOWN_MEMBER_ID} or {@link Errors#ILLEGAL_GENERATION}
     *       — the first one seen wins.</li>
     *   <li>Any other non-NONE error — the first one seen wins.</li>
     * </ol>
     *
     * <p>A winning {@code UNKNOWN_MEMBER_ID} / {@code ILLEGAL_GENERATION}
     * also removes the gw-side membership for {@code clientMemberId}; other
     * errors leave it untouched.</p>
     *
     * <p>If every cluster returned NONE, propagate NONE.</p>
     */
    private Single<HeartbeatResponseData> reduceErrors(KafkaExecutionContextInternal execCtx,
                                                       String apiId,
                                                       String clientGroupId,
                                                       String clientMemberId,
                                                       Object[] zipped) {
        Errors rebalance = null;
        Errors membershipError = null;
        Errors other = null;
        // Worked example: {0:COORDINATOR_NOT_AVAILABLE, 1:ILLEGAL_GENERATION, 2:UNKNOWN_MEMBER_ID}
        // reduces to ILLEGAL_GENERATION, and the membership is removed. Adding
        // REBALANCE_IN_PROGRESS on any cluster would win instead and keep the membership.
        for (Object o : zipped) {
            ShadowHeartbeatResult r = (ShadowHeartbeatResult) o;
            Errors err = r.error();
            if (err == Errors.NONE) {
                continue;
            }
            if (err == Errors.REBALANCE_IN_PROGRESS) {
                rebalance = err;
            } else if (err == Errors.UNKNOWN_MEMBER_ID || err == Errors.ILLEGAL_GENERATION) {
                if (membershipError == null) {
                    membershipError = err;
                }
            } else if (other == null) {
                other = err;
            }
        }
        Errors winner = rebalance != null ? rebalance
            : membershipError != null ? membershipError
            : other;
        if (winner == null) {
            return Single.just(new HeartbeatResponseData()
                .setErrorCode(Errors.NONE.code())
                .setThrottleTimeMs(0));
        }

        // On a UNKNOWN_MEMBER_ID / ILLEGAL_GENERATION winner, wipe the gw-side membership.
        Completable wiped = (winner == Errors.UNKNOWN_MEMBER_ID
                || winner == Errors.ILLEGAL_GENERATION)
            ? store.rxRemove(apiId, clientGroupId, clientMemberId)
            : Completable.complete();

        // Per-shadow errors go to DEBUG regardless of which one wins.
        execCtx.withLogger(log).debug(
            "Heartbeat for group '{}' member '{}' reducing to {} (per-shadow: {})",
            clientGroupId, clientMemberId, winner, perShadow(zipped));

        // The reply is emitted only after the removal completes. A store failure fails the Single
        // instead of returning the error response.
        return wiped.andThen(Single.just(errorResponse(winner)));
    }

    /**
     * The assigned topics whose partition count in the gw's cached {@code Metadata} is positive and
     * differs from the count recorded at join. Empty when there is no cached metadata.
     */
    private Set<String> topicsWhosePartitionCountChanged(Map<String, Integer> assignedCounts) {
        // With nothing assigned, the metadata cache is not consulted at all.
        if (assignedCounts.isEmpty()) {
            return Set.of();
        }
        MetadataResponse metadata = metadataCache.getMergedMetadata();
        if (metadata == null) {
            return Set.of();
        }
        // Only look up the topics the consumer is assigned to.
        Map<String, Integer> live = new HashMap<>();
        metadata.topicMetadata().forEach(tm -> {
            if (assignedCounts.containsKey(tm.topic())) {
                live.put(tm.topic(), tm.partitionMetadata().size());
            }
        });
        Set<String> changed = new HashSet<>();
        assignedCounts.forEach((topic, assigned) -> {
            Integer current = live.get(topic);
            // A topic missing from metadata, or listed with zero partitions, never counts as
            // changed. Growth and shrinkage both count: a topic recorded at 6 partitions and now
            // at 8 or 4 is reported.
            if (current != null && current > 0 && !current.equals(assigned)) {
                changed.add(topic);
            }
        });
        return changed;
    }

    private void refreshForStillUnresolved(Set<String> unresolved, ClusterRequestSender sender) {
        if (unresolved.isEmpty()) {
            return;
        }
        // Rate-limit: refuse to refresh again until UNRESOLVED_REFRESH_COOLDOWN has elapsed
        // since the previous refresh we initiated.
        if (!unresolvedRefreshGate.tryPass()) {
            return;
        }
        // Background, fire-and-forget; errors are ignored.
        metadataCache.refresh(sender)
            .ignoreElement()
            .onErrorComplete()
            .subscribe();
    }

    /** Names in {@code unresolved} that cached metadata now lists without error. */
    private Set<String> unresolvedTopicsNowInMetadata(Set<String> unresolved) {
        if (unresolved.isEmpty()) {
            return Set.of();
        }
        MetadataResponse metadata = metadataCache.getMergedMetadata();
        if (metadata == null) {
            return Set.of();
        }
        Set<String> known = new HashSet<>();
        metadata.topicMetadata().forEach(tm -> {
            // A topic listed with an error still counts as unresolved.
            if (tm.error() == Errors.NONE && unresolved.contains(tm.topic())) {
                known.add(tm.topic());
            }
        });
        return known;
    }

    /** Render {@code clusterIndex → error} from a per-shadow zip slice for log output. */
    private static Map<Integer, Errors> perShadow(Object[] zipped) {
        Map<Integer, Errors> errors = new LinkedHashMap<>();
        for (Object o : zipped) {
            ShadowHeartbeatResult r = (ShadowHeartbeatResult) o;
            errors.put(r.clusterIndex(), r.error());
        }
        return errors;
    }

    private static HeartbeatResponseData errorResponse(Errors error) {
        return new HeartbeatResponseData()
            .setErrorCode(error.code())
            .setThrottleTimeMs(0);
    }

    private static KafkaFrame buildShadowHeartbeatFrame(short version,
                                                        String shadowGroupId,
                                                        MultiplexMembership.ShadowBinding shadow,
                                                        String shadowInstanceId) {
        // Upstream sees only the shadow's own member id and generation. The client's memberId and
        // generationId never leave the gateway.
        HeartbeatRequestData data = new HeartbeatRequestData()
            .setGroupId(shadowGroupId)
            .setGenerationId(shadow.shadowGenerationId())
            .setMemberId(shadow.shadowMemberId())
            .setGroupInstanceId(shadowInstanceId);
        // The shadow request reuses the client's Heartbeat version.
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.HEARTBEAT, version, data);
    }

    private record ShadowHeartbeatResult(int clusterIndex, Errors error) {}
}
