/*
 * Joins a client consumer group across several backend clusters by running one shadow group per
 * cluster and merging their JoinGroup answers into a single reply. handle looks up any stored
 * membership for a rejoining member. fanOut then sends a JoinGroup to each cluster, with the
 * subscription cut down to that cluster's topics. merge turns the per-cluster results into one
 * response. The store is the shared state: merge writes the shadow member ids and generation, and
 * the next handle call for the same client member id reads them back to reuse them. Partial
 * failures are undone by sending LeaveGroup to the shadows that did join before the client gets
 * its answer.
 */
package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

public class MultiplexJoinGroupHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexJoinGroupHandler.class);

    /**
     * Reported as the group leader in every successful merged response. Client member ids are
     * "gw-" plus a UUID, so they never equal this value, and the client acts as a follower.
     */
    static final String GATEWAY_ASSIGNOR_MEMBER_ID = "gw-assignor";

    /**
     * Holds per-client memberships keyed by API id, client group id and client member id. merge
     * writes to it and handle reads it back on a rejoin.
     */
    private final GroupMultiplexStore store;

    public MultiplexJoinGroupHandler(GroupMultiplexStore store) {
        this.store = store;
    }

    /**
     * Resolves to the merged JoinGroup response. topicsByCluster chooses both which clusters get a
     * shadow join and which topics each shadow subscription keeps, while unresolvedTopics is only
     * carried into the stored membership.
     */
    public Single<JoinGroupResponseData> handle(
        KafkaExecutionContextInternal execCtx,
        JoinGroupRequest request,
        String apiId,
        Map<Integer, Set<String>> topicsByCluster,
        Set<String> unresolvedTopics,
        ClusterRequestSender sender
    ) {
        JoinGroupRequestData clientData = request.data();
        String clientGroupId = clientData.groupId();
        short version = request.version();
        String incomingMemberId = clientData.memberId();
        // A non-empty incoming member id marks a rejoin, and only then is the store consulted. A
        // null or empty id always gets a fresh gateway member id.
        boolean rejoining = incomingMemberId != null && !incomingMemberId.isEmpty() && !"".equals(incomingMemberId);

        // The Maybe is turned into a Single of Optional so the flatMap runs whether or not a
        // membership was found. A rejoin whose id is missing from the store is treated like a
        // first join.
        return (rejoining ? store.rxGet(apiId, clientGroupId, incomingMemberId) : Maybe.<MultiplexMembership>empty())
                .map(Optional::of)
                .defaultIfEmpty(Optional.<MultiplexMembership>empty())
                .flatMap(
                    membership -> {
                        MultiplexMembership existing = membership.orElse(null);
                        // The client-facing id is kept across rejoins so the store key stays
                        // stable. A new one is "gw-" followed by a random UUID, never the incoming
                        // id.
                        String clientMemberId = existing != null ? existing.clientMemberId() : "gw-" + UUID.randomUUID();

                        // The TreeMap sorts cluster indices ascending, for example keys {2, 0}
                        // give the order [0, 2]. This order drives the fan-out, the zip and the
                        // first-error pick in merge.
                        Map<Integer, Set<String>> ordered = new TreeMap<>(topicsByCluster);
                        List<Integer> clusterOrder = new ArrayList<>(ordered.keySet());

                        // Reuse the shadow member ids known from a previous join, if any
                        Map<Integer, String> initialShadowMemberIds = new LinkedHashMap<>();
                        for (Integer clusterIndex : clusterOrder) {
                            // An empty string is the Kafka unknown-member id. A cluster with no
                            // stored binding, and every cluster on a first join, therefore gets a
                            // brand-new shadow member from its coordinator.
                            String prevShadow = (existing == null) ? "" : (existing.shadowsByCluster().containsKey(clusterIndex) ? existing.shadowsByCluster().get(clusterIndex).shadowMemberId() : "");
                            initialShadowMemberIds.put(clusterIndex, prevShadow);
                        }

                        // Zero for a first join, so merge accepts any positive summed generation
                        // as it is.
                        int previousGeneration = (existing != null) ? existing.clientGenerationId() : 0;
                        // fanOut is built here, but its sends are subscribed only after the
                        // warm-up Completable completes. merge then runs once, with every
                        // per-cluster result.
                        return ShadowCoordinatorWarmup
                                .warmUp(clusterOrder, clientGroupId, sender)
                                .andThen(
                                    fanOut(execCtx, clientData, version, clientGroupId, clusterOrder, ordered, initialShadowMemberIds, sender)
                                )
                                .flatMap(results ->
                                    merge(execCtx, apiId, clientGroupId, clientMemberId, previousGeneration, clientData, results, unresolvedTopics, sender)
                                );
                    }
                );
    }

    /**
     * Sends one JoinGroup per cluster in clusterOrder. A single failed send never surfaces as an
     * error, so merge always sees one result per cluster, in that order.
     */
    private Single<List<ShadowJoinResult>> fanOut(
        KafkaExecutionContextInternal execCtx,
        JoinGroupRequestData clientData,
        short version,
        String clientGroupId,
        List<Integer> clusterOrder,
        Map<Integer, Set<String>> ordered,
        Map<Integer, String> shadowMemberIds,
        ClusterRequestSender sender
    ) {
        List<Single<ShadowJoinResult>> calls = clusterOrder
                .stream()
                .map(clusterIndex -> {
                    Set<String> shadowTopics = ordered.get(clusterIndex);
                    String shadowGroupId = ShadowNamer.groupId(clientGroupId, clusterIndex);
                    String shadowMemberId = shadowMemberIds.getOrDefault(clusterIndex, "");
                    // Each shadow request copies the client's timeouts, protocol type and reason.
                    // It uses per-cluster group, member and instance ids, and metadata scoped to
                    // that cluster's topics.
                    String shadowInstanceId = ShadowNamer.instanceId(clientData.groupInstanceId(), clusterIndex);
                    KafkaFrame shadowRequest = buildShadowJoinGroupFrame(clientData, version, shadowGroupId, shadowMemberId, shadowInstanceId, shadowTopics);
                    RequestHeader shadowHeader = shadowRequest.requestHeader();
                    return sender
                            .send(clusterIndex, shadowRequest)
                            .map(responseFrame -> {
                                // The response body is parsed against the header of the request
                                // that was sent, so it is decoded at the same API version.
                                JoinGroupResponse resp = (JoinGroupResponse) responseFrame.responseBody(shadowHeader);
                                return new ShadowJoinResult(clusterIndex, shadowGroupId, resp.data());
                            })
                            .onErrorReturn(err -> {
                                execCtx
                                    .withLogger(log)
                                    .debug("JoinGroup to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE", clusterIndex, err.toString());
                                JoinGroupResponseData stamped = new JoinGroupResponseData()
                                        .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                                        .setGenerationId(JoinGroupRequest.UNKNOWN_GENERATION_ID)
                                        .setProtocolName("")
                                        .setLeader("")
                                        .setMemberId("")
                                        .setMembers(Collections.emptyList())
                                        .setThrottleTimeMs(0);
                                return new ShadowJoinResult(clusterIndex, shadowGroupId, stamped);
                            });
                })
                .toList();

        // Single.zip hands results back in the order of its sources, so zipped[i] belongs to
        // clusterOrder[i].
        return Single.zip(calls, zipped -> assembleShadowResults(execCtx, clusterOrder, zipped));
    }

    /**
     * Checks the shadow results in a fixed order: all need a member id, then a mixed member-id
     * handshake, any other error, protocol mismatch, unassignable protocol, and finally success.
     * Every branch except the first and the last sends LeaveGroup to shadows that joined.
     */
    private Single<JoinGroupResponseData> merge(
        KafkaExecutionContextInternal execCtx,
        String apiId,
        String clientGroupId,
        String clientMemberId,
        int previousGeneration,
        JoinGroupRequestData clientData,
        List<ShadowJoinResult> results,
        Set<String> unresolvedTopics,
        ClusterRequestSender sender
    ) {
        boolean allMemberIdRequired = allShadowsRequireMemberId(results);
        boolean anyMemberIdRequired = anyShadowRequiresMemberId(results);

        // Example: two clusters both answer MEMBER_ID_REQUIRED, with ids m0 and m1. Both are
        // stored at generation 0 and the client is asked to retry with clientMemberId; that rejoin
        // sends m0 and m1 back to their clusters.
        if (allMemberIdRequired) {
            Map<Integer, MultiplexMembership.ShadowBinding> pending = new LinkedHashMap<>();
            for (ShadowJoinResult r : results) {
                pending.put(r.clusterIndex(), new MultiplexMembership.ShadowBinding(r.data().memberId(), 0));
            }
            return store
                    .rxPut(apiId, clientGroupId, new MultiplexMembership(clientMemberId, 0, pending, Map.of(), unresolvedTopics))
                    .andThen(Single.just(memberIdRequiredResponse(clientMemberId)));
        }

        // Some shadows accepted while others asked for a member id. The accepted ones are left,
        // the handed-out member ids are stored, and the client is told to retry the handshake.
        if (anyMemberIdRequired) {
            execCtx
                    .withLogger(log)
                    .debug("JoinGroup for group '{}' member '{}' got a mixed handshake across shadows ({}); releasing the accepted shadows",
                            clientGroupId, clientMemberId, errorsPerShadow(results));
            Map<Integer, MultiplexMembership.ShadowBinding> pending = new LinkedHashMap<>();
            for (ShadowJoinResult r : results) {
                // Only shadows that handed out an id are stored. Any shadow with another error
                // gets no binding, so it starts again with an empty id.
                if (Errors.forCode(r.data().errorCode()) == Errors.MEMBER_ID_REQUIRED) {
                    pending.put(r.clusterIndex(), new MultiplexMembership.ShadowBinding(r.data().memberId(), 0));
                }
            }
            return cleanupSuccessfulShadows(execCtx, clientMemberId, results, sender)
                    .andThen(store.rxPut(apiId, clientGroupId, new MultiplexMembership(clientMemberId, 0, pending, Map.of(), unresolvedTopics)))
                    .andThen(Single.just(memberIdRequiredResponse(clientMemberId)));
        }

        // No MEMBER_ID_REQUIRED result is left at this point, so this is the first shadow, in
        // cluster order, whose code is not NONE. A stamped transport failure lands here too.
        Errors firstError = firstNonRetriableError(results);
        if (firstError != null) {
            execCtx
                    .withLogger(log)
                    .debug("JoinGroup for group '{}' member '{}' failed on at least one shadow ({}); replying {}",
                            clientGroupId, clientMemberId, errorsPerShadow(results), firstError);
            Completable cleaned = cleanupSuccessfulShadows(execCtx, clientMemberId, results, sender);
            // Only the first error counts. With results [NONE, COORDINATOR_NOT_AVAILABLE,
            // UNKNOWN_MEMBER_ID] the chosen error is COORDINATOR_NOT_AVAILABLE, so the stored
            // membership is kept.
            if (firstError == Errors.UNKNOWN_MEMBER_ID) {
                // The stale membership is dropped, so the next join starts every shadow fresh.
                cleaned = cleaned.andThen(store.rxRemove(apiId, clientGroupId, clientMemberId));
            }
            // errorResponse is built, and logs, when this chain is assembled. The reply itself is
            // emitted only after the leaves, and the store removal if any, complete.
            return cleaned.toSingleDefault(errorResponse(execCtx, firstError, clientMemberId));
        }

        // Every shadow must have chosen the same protocol name, because the client receives only
        // one. Every result is NONE at this point, so cleanup leaves all of the shadows.
        if (!allShadowsAgreeOnProtocol(results)) {
            execCtx
                    .withLogger(log)
                    .warn(
                            "Cross-cluster JoinGroup for '{}' produced inconsistent protocolNames across shadows: {}; refusing with INCONSISTENT_GROUP_PROTOCOL",
                            clientGroupId,
                            protocolNamesPerShadow(results)
                        );
            return cleanupSuccessfulShadows(execCtx, clientMemberId, results, sender).toSingleDefault(
                    fatalErrorResponse(Errors.INCONSISTENT_GROUP_PROTOCOL, clientMemberId)
                );
        }

        // A single shadow skips this check. With two or more, ShadowGroupAssignor.supports must
        // accept the chosen protocol, or every shadow is left.
        if (results.size() > 1 && !ShadowGroupAssignor.supports(results.get(0).data().protocolName())) {
            execCtx
                    .withLogger(log)
                    .warn(
                            "Cross-cluster JoinGroup for '{}' selected protocol '{}', which the gateway cannot assign for; refusing with INCONSISTENT_GROUP_PROTOCOL \u2014 only {} and {} are served across shadow groups",
                            clientGroupId,
                            results.get(0).data().protocolName(),
                            "range",
                            "roundrobin"
                        );
            return cleanupSuccessfulShadows(execCtx, clientMemberId, results, sender).toSingleDefault(
                    fatalErrorResponse(Errors.INCONSISTENT_GROUP_PROTOCOL, clientMemberId)
                );
        }

        // The sum is a long, so adding several generations near Integer.MAX_VALUE cannot overflow
        // before the range check.
        long clientGenerationSum = 0;
        Map<Integer, MultiplexMembership.ShadowBinding> shadowBindings = new LinkedHashMap<>();
        for (ShadowJoinResult r : results) {
                clientGenerationSum += r.data().generationId();
                // The gateway's member leads a shadow when that shadow's leader id equals its
                // member id there. Only then does the response carry the members' metadata, which
                // is decoded into per-member topic lists and kept in the binding.
                boolean leadsThisShadow = r.data().leader() != null && r.data().leader().equals(r.data().memberId());
                shadowBindings.put(
                        r.clusterIndex(),
                        new MultiplexMembership.ShadowBinding(
                                r.data().memberId(),
                                r.data().generationId(),
                                leadsThisShadow,
                                r.data().protocolName(),
                                leadsThisShadow ? leaderSubscriptionsOf(r.data()) : Map.of()
                            )
                    );
        }

            // Client generation is the sum of shadow generations, but must strictly increase and fit in an int
            int generationId;
            // Example: shadow generations 3 and 5 sum to 8. With previous 5 the client gets 8,
            // with previous 8 it gets 9, and with previous Integer.MAX_VALUE it always gets 1.
            if (clientGenerationSum > previousGeneration && clientGenerationSum <= Integer.MAX_VALUE) {
                generationId = (int) clientGenerationSum;
            } else {
                generationId = (previousGeneration == Integer.MAX_VALUE) ? 1 : previousGeneration + 1;
            }

        // The membership written here holds the new generation and every shadow binding, and the
        // next rejoin reads it.
        Completable persisted = store.rxPut(
            apiId,
            clientGroupId,
            new MultiplexMembership(clientMemberId, generationId, shadowBindings, Map.of(), unresolvedTopics)
        );

        execCtx
                .withLogger(log)
                .debug("JoinGroup for group '{}' settled client member '{}' at generation {} over shadows {}",
                        clientGroupId, clientMemberId, generationId, shadowBindings);

        // The protocol name agrees across shadows after the check above. The protocol type is
        // taken from the first shadow without comparing it to the others.
        JoinGroupResponseData first = results.get(0).data();
        // The leader is the gateway constant and the member list is empty, so the client is never
        // its group's leader and does not run an assignment itself.
        JoinGroupResponseData response = new JoinGroupResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGenerationId(generationId)
                .setProtocolType(first.protocolType())
                .setProtocolName(first.protocolName())
                .setLeader(GATEWAY_ASSIGNOR_MEMBER_ID)
                .setMemberId(clientMemberId)
                .setMembers(List.of())
                .setThrottleTimeMs(0);
        // The reply is emitted only after the store write completes. A failed write errors the
        // Single instead of producing a reply.
        return persisted.andThen(Single.just(response));
    }

    /**
     * Returns an empty map when the shadow sent no members. Otherwise the metadata is keyed by
     * member id, where a later duplicate id overwrites an earlier one, and is decoded by
     * ShadowGroupAssignor.subscribedTopicsByMember.
     */
    private static Map<String, List<String>> leaderSubscriptionsOf(JoinGroupResponseData data) {
        if (data.members() == null || data.members().isEmpty()) {
            return Map.of();
        }
        Map<String, byte[]> metadataByMember = new LinkedHashMap<>();
        for (JoinGroupResponseData.JoinGroupResponseMember member : data.members()) {
            metadataByMember.put(member.memberId(), member.metadata());
        }
        return ShadowGroupAssignor.subscribedTopicsByMember(metadataByMember);
    }

    /**
     * Casts each zipped element back to ShadowJoinResult and compares its cluster index with
     * clusterOrder. A mismatch is only logged, and the list is returned unchanged.
     */
    private List<ShadowJoinResult> assembleShadowResults(KafkaExecutionContextInternal execCtx, List<Integer> clusterOrder, Object[] zipped) {
        List<ShadowJoinResult> ordered = new ArrayList<>(zipped.length);
        for (int i = 0; i < zipped.length; i++) {
            ordered.add((ShadowJoinResult) zipped[i]);
        }
        for (int i = 0; i < ordered.size(); i++) {
            int expected = clusterOrder.get(i);
            if (ordered.get(i).clusterIndex() != expected) {
                execCtx
                        .withLogger(log)
                        .warn("Shadow JoinGroup results arrived out of order; expected cluster {} at index {}", expected, i);
            }
        }
        return ordered;
    }

    /**
     * Sends LeaveGroup concurrently, only to shadows whose result is NONE, using the shadow member
     * id each one returned. Failures are logged and swallowed, so cleanup never fails the reply.
     * With nothing to leave it completes at once.
     */
    private Completable cleanupSuccessfulShadows(
        KafkaExecutionContextInternal execCtx,
        String clientMemberId,
        List<ShadowJoinResult> results,
        ClusterRequestSender sender
    ) {
        List<Completable> leaves = new ArrayList<>();
        for (ShadowJoinResult r : results) {
            if (Errors.forCode(r.data().errorCode()) != Errors.NONE) {
                continue;
            }
            KafkaFrame leaveFrame = buildLeaveGroupFrame(r.shadowGroupId(), r.data().memberId());
            leaves.add(
                sender
                    .send(r.clusterIndex(), leaveFrame)
                    .ignoreElement()
                    .onErrorComplete(err -> {
                        execCtx
                            .withLogger(log)
                            .debug(
                                "Best-effort LeaveGroup for shadow '{}' (member '{}') on cluster {} failed: {}; backend will recover via session timeout",
                                r.shadowGroupId(),
                                r.data().memberId(),
                                r.clusterIndex(),
                                err.toString()
                            );
                        return true;
                    })
            );
        }
        if (leaves.isEmpty()) {
            return Completable.complete();
        }
        execCtx
                .withLogger(log)
                .debug("Issuing best-effort LeaveGroup to {} successful shadow(s) after partial JoinGroup failure (client member '{}')", leaves.size(), clientMemberId);
        return Completable.merge(leaves);
    }

    /**
     * Maps each cluster index to its decoded error, used only in log messages.
     */
    private static Map<Integer, Errors> errorsPerShadow(List<ShadowJoinResult> results) {
        Map<Integer, Errors> errors = new LinkedHashMap<>();
        for (ShadowJoinResult r : results) {
            errors.put(r.clusterIndex(), Errors.forCode(r.data().errorCode()));
        }
        return errors;
    }

    /**
     * Returns null when every result is NONE or MEMBER_ID_REQUIRED.
     */
    private static Errors firstNonRetriableError(List<ShadowJoinResult> results) {
        for (ShadowJoinResult r : results) {
            Errors err = Errors.forCode(r.data().errorCode());
            if (err == Errors.NONE || err == Errors.MEMBER_ID_REQUIRED) {
                continue;
            }
            return err;
        }
        return null;
    }

    /**
     * Returns false for an empty list, so having no shadows never produces a MEMBER_ID_REQUIRED
     * reply.
     */
    private static boolean allShadowsRequireMemberId(List<ShadowJoinResult> results) {
        for (ShadowJoinResult r : results) {
            if (Errors.forCode(r.data().errorCode()) != Errors.MEMBER_ID_REQUIRED) {
                return false;
            }
        }
        return !results.isEmpty();
    }

    private static boolean anyShadowRequiresMemberId(List<ShadowJoinResult> results) {
        for (ShadowJoinResult r : results) {
            if (Errors.forCode(r.data().errorCode()) == Errors.MEMBER_ID_REQUIRED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects.equals lets two null names match, and an empty list counts as agreement.
     */
    private static boolean allShadowsAgreeOnProtocol(List<ShadowJoinResult> results) {
        if (results.isEmpty()) {
            return true;
        }
        String expected = results.get(0).data().protocolName();
        for (ShadowJoinResult r : results) {
            if (!Objects.equals(r.data().protocolName(), expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each cluster index to its chosen protocol name, used only in the warning log.
     */
    private static Map<Integer, String> protocolNamesPerShadow(List<ShadowJoinResult> results) {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (ShadowJoinResult r : results) {
            map.put(r.clusterIndex(), r.data().protocolName());
        }
        return map;
    }

    /**
     * The reply carries the gateway member id the client must send on its retry. That id is the
     * key handle uses to find the pending shadow ids.
     */
    private static JoinGroupResponseData memberIdRequiredResponse(String clientMemberId) {
        return new JoinGroupResponseData()
                .setErrorCode(Errors.MEMBER_ID_REQUIRED.code())
                .setGenerationId(JoinGroupRequest.UNKNOWN_GENERATION_ID)
                .setProtocolName("")
                .setLeader("")
                .setMemberId(clientMemberId)
                .setMembers(Collections.emptyList())
                .setThrottleTimeMs(0);
    }

    /**
     * Whatever the shadow error, the client sees NOT_COORDINATOR, which makes a Kafka client look
     * up its coordinator again and rejoin. The original cause appears only in the log.
     */
    private static JoinGroupResponseData errorResponse(KafkaExecutionContextInternal execCtx, Errors cause, String clientMemberId) {
        execCtx
                .withLogger(log)
                .debug("Multiplex JoinGroup failed with shadow error {}; replying NOT_COORDINATOR to force a client re-Join", cause);
        return new JoinGroupResponseData()
                .setErrorCode(Errors.NOT_COORDINATOR.code())
                .setGenerationId(JoinGroupRequest.UNKNOWN_GENERATION_ID)
                .setProtocolName("")
                .setLeader("")
                .setMemberId(clientMemberId == null ? "" : clientMemberId)
                .setMembers(Collections.emptyList())
                .setThrottleTimeMs(0);
    }

    /**
     * Unlike errorResponse, this passes the cause code to the client unchanged.
     */
    private static JoinGroupResponseData fatalErrorResponse(Errors cause, String clientMemberId) {
        return new JoinGroupResponseData()
                .setErrorCode(cause.code())
                .setGenerationId(JoinGroupRequest.UNKNOWN_GENERATION_ID)
                .setProtocolName("")
                .setLeader("")
                .setMemberId(clientMemberId == null ? "" : clientMemberId)
                .setMembers(Collections.emptyList())
                .setThrottleTimeMs(0);
    }

    /**
     * The shadow request keeps the client's API version. A null shadow member id is sent as the
     * empty unknown-member id.
     */
    private static KafkaFrame buildShadowJoinGroupFrame(
        JoinGroupRequestData clientData,
        short version,
        String shadowGroupId,
        String shadowMemberId,
        String shadowInstanceId,
        Set<String> shadowTopics
    ) {
        JoinGroupRequestData shadowData = new JoinGroupRequestData()
                .setGroupId(shadowGroupId)
                .setSessionTimeoutMs(clientData.sessionTimeoutMs())
                .setRebalanceTimeoutMs(clientData.rebalanceTimeoutMs())
                .setMemberId(shadowMemberId == null ? "" : shadowMemberId)
                .setGroupInstanceId(shadowInstanceId)
                .setProtocolType(clientData.protocolType())
                .setProtocols(buildShadowProtocols(clientData.protocols(), shadowTopics))
                .setReason(clientData.reason());
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.JOIN_GROUP, version, shadowData);
    }

    /**
     * Keeps each client protocol's name and order, rewriting only its metadata for the shadow's
     * topics.
     */
    private static JoinGroupRequestData.JoinGroupRequestProtocolCollection buildShadowProtocols(
        JoinGroupRequestData.JoinGroupRequestProtocolCollection clientProtocols,
        Set<String> shadowTopics
    ) {
        JoinGroupRequestData.JoinGroupRequestProtocolCollection shadow = new JoinGroupRequestData.JoinGroupRequestProtocolCollection(
            clientProtocols.size()
        );
        for (JoinGroupRequestData.JoinGroupRequestProtocol p : clientProtocols) {
            byte[] metadata = p.metadata();
            byte[] scoped = scopeMetadataToShadow(metadata, shadowTopics);
            shadow.add(new JoinGroupRequestData.JoinGroupRequestProtocol().setName(p.name()).setMetadata(scoped));
        }
        return shadow;
    }

    // Restricts the consumer subscription to the topics served by the shadow cluster
    private static byte[] scopeMetadataToShadow(byte[] metadata, Set<String> shadowTopics) {
        // Null or empty metadata is returned untouched.
        if (metadata == null || metadata.length == 0) {
            return metadata;
        }
        try {
            // Example: a subscription to [a, b, c] owning a-0 and b-1 becomes, for shadow topics
            // {a, c}, a subscription to [a, c] owning a-0. User data and rack id are kept.
            ConsumerPartitionAssignor.Subscription orig = ConsumerProtocol.deserializeSubscription(ByteBuffer.wrap(metadata));
            List<String> filteredTopics = orig.topics().stream().filter(shadowTopics::contains).toList();
            List<TopicPartition> filteredOwned = orig
                    .ownedPartitions()
                    .stream()
                    .filter(tp -> shadowTopics.contains(tp.topic()))
                    .toList();
            // An absent generation is encoded as -1.
            int generationId = orig.generationId().orElse(-1);
            ConsumerPartitionAssignor.Subscription scoped = new ConsumerPartitionAssignor.Subscription(
                filteredTopics,
                orig.userData(),
                filteredOwned,
                generationId,
                orig.rackId()
            );
            ByteBuffer encoded = ConsumerProtocol.serializeSubscription(scoped);
            // Copies the serialized bytes from the buffer's position up to its limit.
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return bytes;
        } catch (Exception e) {
            log.debug("Failed to scope JoinGroup metadata to shadow topics ({}); forwarding as-is", e.toString());
            return metadata;
        }
    }

    /**
     * Builds a one-member LeaveGroup for the given shadow group, always at LEAVE_GROUP_VERSION.
     */
    private static KafkaFrame buildLeaveGroupFrame(String shadowGroupId, String shadowMemberId) {
        LeaveGroupRequestData data = new LeaveGroupRequestData()
                .setGroupId(shadowGroupId)
                .setMembers(List.of(new LeaveGroupRequestData.MemberIdentity().setMemberId(shadowMemberId).setReason("multiplex JoinGroup partial failure cleanup")));
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.LEAVE_GROUP, LEAVE_GROUP_VERSION, data);
    }

    /**
     * Fixed LeaveGroup version used for every cleanup request, whatever the client's JoinGroup
     * version.
     */
    static final short LEAVE_GROUP_VERSION = 3;

    /**
     * Pairs a cluster's response with its index and shadow group id. The group id is kept because
     * cleanup must address its LeaveGroup to that group.
     */
    private record ShadowJoinResult(int clusterIndex, String shadowGroupId, JoinGroupResponseData data) {}
}
