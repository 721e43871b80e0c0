package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.LeaveGroupResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Walks {@link MultiplexMembership#shadowsByCluster()} and fires a shadow
 * {@code LEAVE_GROUP} into each backend the real client was bound to. Removes
 * the client's per-client {@link GroupMultiplexStore} entry after all shadow
 * calls complete so subsequent calls observe the routing state as gone.
 * <p>
 * The client gets one {@link LeaveGroupResponseData.MemberResponse} per requested
 * member, always with NONE. Transport failures of shadow calls are swallowed; the
 * first non-NONE error code returned by a backend becomes the top-level error.
 */
public class MultiplexLeaveGroupHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiplexLeaveGroupHandler.class);

    private final GroupMultiplexStore store;

    /**
     * Shadow {@code LEAVE_GROUP} is sent at v3, the first batched request version.
     */
    private static final short SHADOW_LEAVE_VERSION = 3;

    public MultiplexLeaveGroupHandler(GroupMultiplexStore store) {
        this.store = store;
    }

    public Single<LeaveGroupResponseData> handle(KafkaExecutionContextInternal execCtx, LeaveGroupRequest request, String apiId, ClusterRequestSender sender) {
        LeaveGroupRequestData clientData = request.data();
        String clientGroupId = clientData.groupId();

        // Normalize client at v3+ (batched) or v0–v2 (single memberId).
        // Nothing to leave: respond with NONE.
        short version = request.version();
        // Clients on v0 to v2 send a single memberId, which is wrapped as one identity with an
        // empty reason. A null or empty id gives an empty list, which is answered with NONE and no
        // member entries.
        List<LeaveGroupRequestData.MemberIdentity> requested = normalizeRequestedMembers(clientData, version);

        if (requested.isEmpty()) {
            return Single.just(new LeaveGroupResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setThrottleTimeMs(0));
        }

        // Resolve every requested clientMemberId against the store, one after another.
        return Flowable.fromIterable(requested)
                .concatMapSingle(m -> store.rxGet(apiId, clientGroupId, m.memberId())
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty()))
                .toList()
                .flatMap(memberships -> leave(execCtx, apiId, clientGroupId, requested, memberships, sender));
    }

    /**
     * memberships.get(i) belongs to requested.get(i) because handle resolves them with
     * concatMapSingle, which keeps input order and emits one Optional per requested member.
     */
    private Single<LeaveGroupResponseData> leave(KafkaExecutionContextInternal execCtx, String apiId, String clientGroupId, List<LeaveGroupRequestData.MemberIdentity> requested, List<Optional<MultiplexMembership>> memberships, ClusterRequestSender sender) {
        // A LeaveGroup for a member we have no record of is answered with NONE.
        // Build per-cluster shadow LEAVE batches: for each backend a client member
        // was hosted on, include that member's shadow id in the per-cluster batch.
        Map<Integer, List<LeaveGroupRequestData.MemberIdentity>> shadowMembersByCluster = new LinkedHashMap<>();

        // Reply entries the CLIENT gets back, always NONE per member. The cached routing
        // entry of every known member is removed once the shadow calls are done.
        List<LeaveGroupResponseData.MemberResponse> clientResponses = new ArrayList<>(requested.size());
        List<String> evictableClientMemberIds = new ArrayList<>(requested.size());

        for (int i = 0; i < requested.size(); i++) {
            LeaveGroupRequestData.MemberIdentity m = requested.get(i);
            String clientMemberId = m.memberId();
            MultiplexMembership membership = memberships.get(i).orElse(null);
            if (membership == null) {
                // No record → no-op, respond NONE for this member.
                clientResponses.add(memberResponse(m, Errors.NONE));
                continue;
            }
            for (Map.Entry<Integer, MultiplexMembership.ShadowBinding> entry : membership.shadowsByCluster().entrySet()) {
                int clusterIndex = entry.getKey();
                MultiplexMembership.ShadowBinding shadow = entry.getValue();
                // Shadow ids are grouped so each backend gets one batched call. For example, if A
                // is bound to clusters 0 and 1 and B to cluster 1, two calls are sent and cluster
                // 1's batch holds two identities. LinkedHashMap keeps clusters in first-seen
                // order, which decides which error reduceTopLevelError reports.
                shadowMembersByCluster.computeIfAbsent(clusterIndex, k -> new ArrayList<>())
                        .add(new LeaveGroupRequestData.MemberIdentity()
                                .setMemberId(shadow.shadowMemberId())
                                .setGroupInstanceId(ShadowNamer.instanceId(m.groupInstanceId(), clusterIndex))
                                .setReason(m.reason() == null ? "multiplex leave" : m.reason()));
            }
            // Only members with a store record are evicted. Unknown members get NONE and cause no
            // store work.
            evictableClientMemberIds.add(clientMemberId);
            clientResponses.add(memberResponse(m, Errors.NONE));
        }

        // All requested members were unknown — no shadow calls, no store work.
        if (shadowMembersByCluster.isEmpty()) {
            return Single.just(new LeaveGroupResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setMembers(clientResponses)
                    .setThrottleTimeMs(0));
        }

        // Fire shadow LEAVEs in parallel. A failed call counts as NONE; error codes
        // returned by a backend are reduced into the top-level error.
        List<Single<ShadowLeaveResult>> calls = shadowMembersByCluster.entrySet().stream()
                .map(entry -> {
                    int clusterIndex = entry.getKey();
                    List<LeaveGroupRequestData.MemberIdentity> shadowMembers = entry.getValue();
                    String shadowGroupId = ShadowNamer.groupId(clientGroupId, clusterIndex);

                    KafkaFrame shadowFrame = buildShadowLeaveFrame(shadowGroupId, shadowMembers);
                    RequestHeader shadowHeader = shadowFrame.requestHeader();

                    return sender.send(clusterIndex, shadowFrame)
                            .map(responseFrame -> {
                                // The body is parsed with the header of the frame that was sent,
                                // so it is read at the v3 schema of the shadow request.
                                LeaveGroupResponse resp = (LeaveGroupResponse) responseFrame.responseBody(shadowHeader);
                                return new ShadowLeaveResult(clusterIndex, Errors.forCode(resp.data().errorCode()));
                            })
                            .onErrorReturn(err -> {
                                execCtx.withLogger(log).debug("Best-effort LEAVE_GROUP to cluster {} errored: {}", clusterIndex, err.toString());
                                // Mapping a failure to NONE keeps Single.zip from failing, so
                                // store eviction and the client reply still happen.
                                return new ShadowLeaveResult(clusterIndex, Errors.NONE);
                            });
                })
                .toList();

        // Removal waits for every shadow call and runs one member at a time. A failed rxRemove
        // fails the returned Single, and the members after it are not removed.
        return Single.zip(calls, results -> reduceTopLevelError(results))
                .flatMap(topLevel -> Flowable.fromIterable(evictableClientMemberIds)
                        .concatMapCompletable(clientMemberId -> store.rxRemove(apiId, clientGroupId, clientMemberId))
                        .andThen(Single.just(new LeaveGroupResponseData()
                                .setErrorCode(topLevel.code())
                                .setMembers(clientResponses)
                                .setThrottleTimeMs(0))));
    }

    private static List<LeaveGroupRequestData.MemberIdentity> normalizeRequestedMembers(LeaveGroupRequestData data, short version) {
        if (version >= 3) {
            List<LeaveGroupRequestData.MemberIdentity> members = data.members();
            return members == null ? Collections.emptyList() : new ArrayList<>(members);
        }
        String memberId = data.memberId();
        if (memberId == null || memberId.isEmpty()) {
            return Collections.emptyList();
        }
        return List.of(new LeaveGroupRequestData.MemberIdentity()
                .setMemberId(memberId)
                .setReason(""));
    }

    /**
     * Results arrive in the order of the calls list, so the first cluster in first-seen order with
     * a non-NONE code wins.
     */
    private static Errors reduceTopLevelError(Object[] results) {
        for (Object o : results) {
            ShadowLeaveResult r = (ShadowLeaveResult) o;
            if (r.error() != Errors.NONE) {
                return r.error();
            }
        }
        return Errors.NONE;
    }

    /**
     * The reply echoes the client's own identity, never the shadow id.
     */
    private static LeaveGroupResponseData.MemberResponse memberResponse(LeaveGroupRequestData.MemberIdentity identity, Errors error) {
        return new LeaveGroupResponseData.MemberResponse()
                .setMemberId(identity.memberId())
                .setGroupInstanceId(identity.groupInstanceId())
                .setErrorCode(error.code());
    }

    private static KafkaFrame buildShadowLeaveFrame(String shadowGroupId, List<LeaveGroupRequestData.MemberIdentity> shadowMembers) {
        LeaveGroupRequestData data = new LeaveGroupRequestData()
                .setGroupId(shadowGroupId)
                .setMembers(new ArrayList<>(shadowMembers));
        // Always v3, whatever version the client used, because the shadow batch is carried in the
        // members list.
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.LEAVE_GROUP, SHADOW_LEAVE_VERSION, data);
    }

    private record ShadowLeaveResult(int clusterIndex, Errors error) {}
}
