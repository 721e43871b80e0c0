package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.DescribeGroupsRequestData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;

/**
 * Routes DescribeGroups across the clusters of a virtual cluster. Each named group
 * lives on one cluster, or on several clusters under shadow ids when multiplexed;
 * we split the request by cluster, send a sub-request per cluster and group, merge
 * the per-cluster group lists back into one response, and rewrite shadow group ids
 * back to the client-visible form.
 */
public class DescribeGroupsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(DescribeGroupsRouter.class);

    private final String apiId;

    private final GroupMultiplexStore multiplexStore;

    private final ConsumerGroupMultiplexStore consumerGroupMultiplexStore;

    private final GroupClusterRouter groupClusterRouter;

    public DescribeGroupsRouter(
        String apiId,
        GroupMultiplexStore multiplexStore,
        ConsumerGroupMultiplexStore consumerGroupMultiplexStore,
        GroupClusterRouter groupClusterRouter
    ) {
        this.apiId = apiId;
        this.multiplexStore = multiplexStore;
        this.consumerGroupMultiplexStore = consumerGroupMultiplexStore;
        this.groupClusterRouter = groupClusterRouter;
    }

    /**
     * Expects a DescribeGroups frame, since the body is cast without a check. Failures of
     * individual backend calls become per-group error codes, so one response is still written when
     * some clusters fail.
     */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender,
        int boundCluster
    ) {
        final RequestHeader header = request.requestHeader();
        final DescribeGroupsRequest body = (DescribeGroupsRequest) request.requestBody();
        final boolean includeAuthorizedOps = body.data().includeAuthorizedOperations();

        // A null group list is treated like an empty one. The copy keeps the request order, and
        // that order decides the order of the merged response.
        final List<String> clientGroupIds = body.data().groups() == null
            ? List.of()
            : new ArrayList<>(body.data().groups());
        if (clientGroupIds.isEmpty()) {
            // Empty input -> empty output: short-circuit before the fan-out.
            return RouterFrames.writeResponse(execCtx, client, header, new DescribeGroupsResponseData());
        }

        return GroupPlacement
            .of(clientGroupIds, multiplexStore, apiId, groupClusterRouter, boundCluster)
            .flatMapCompletable(placements -> {
                // Bucket: cluster -> shadow gid -> client gid. The merged response is
                // re-assembled later in the client's request order, so the per-cluster
                // bucket insertion order does not influence the output.
                final Map<Integer, LinkedHashMap<String, String>> perCluster = new TreeMap<>();
                // A multiplexed group yields one entry per cluster under its shadow id. A plain
                // group yields one entry on its target, keyed by the client id itself. If the same
                // client id is requested twice, the entry is overwritten, so each cluster is asked
                // only once.
                for (GroupPlacement p : placements) {
                    final String clientGid = p.clientGroupId();
                    if (p.multiplexed()) {
                        for (int ci : p.multiplexClusters()) {
                            final String shadow = ShadowNamer.groupId(clientGid, ci);
                            perCluster
                                .computeIfAbsent(ci, k -> new LinkedHashMap<>())
                                .put(shadow, clientGid);
                        }
                    } else {
                        perCluster
                            .computeIfAbsent(p.target(), k -> new LinkedHashMap<>())
                            .put(clientGid, clientGid);
                    }
                }

                final List<Single<List<DescribeGroupsResponseData.DescribedGroup>>> calls = new ArrayList<>();
                for (var e : perCluster.entrySet()) {
                    final int clusterIndex = e.getKey();
                    final LinkedHashMap<String, String> scope = e.getValue();
                    // We emit one request per (cluster, group id) pair so the response
                    // mapping is unambiguous.
                    for (var sc : scope.entrySet()) {
                        // This holds one shadow-to-client pair, so every returned group id maps
                        // back through this scope alone.
                        final LinkedHashMap<String, String> single = new LinkedHashMap<>(
                            java.util.Map.of(sc.getKey(), sc.getValue())
                        );
                        calls.add(
                            forwardToCluster(
                                execCtx,
                                clusterIndex,
                                single,
                                header.apiVersion(),
                                includeAuthorizedOps,
                                sender
                            )
                        );
                    }
                }

                // Once every per-cluster call has completed, resolve the shadow-to-client
                // member-id mappings and merge the results into one response.
                return Single
                    .zip(calls, results -> results)
                    .flatMap(results ->
                        shadowMappings(GroupPlacement.multiplexedIds(placements)).map(shadowToClient ->
                            mergeResults(execCtx, clientGroupIds, results, shadowToClient)
                        )
                    )
                    .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, header, merged));
            });
    }

    @SuppressWarnings("unchecked")
    private Single<List<DescribeGroupsResponseData.DescribedGroup>> forwardToCluster(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        LinkedHashMap<String, String> scope,
        short apiVersion,
        boolean includeAuthorizedOps,
        ClusterRequestSender sender
    ) {
        // Build a sub-request carrying only the wanted shadow ids; the broker
        // reports back via the response, then we map each shadow id to the
        // client gid in the response data.
        final DescribeGroupsRequestData data = new DescribeGroupsRequestData()
            .setGroups(new ArrayList<>(scope.keySet()))
            .setIncludeAuthorizedOperations(includeAuthorizedOps);
        // The sub-request is built at the client's own API version, so the fields the broker
        // returns match what the client negotiated.
        final DescribeGroupsRequest sub = new DescribeGroupsRequest.Builder(data).build(apiVersion);

        // Gateway-minted internal correlation id, set by KafkaRequestFactory.
        // Response is deserialized within this lambda; id is never observed by the client.
        final RequestHeader subHeader = new RequestHeader(
            ApiKeys.DESCRIBE_GROUPS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        final KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(subHeader.data(), subHeader.headerVersion(), sub.data(), subHeader.apiVersion())
            )
        );

        return sender
            .send(clusterIndex, frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                final DescribeGroupsResponse response =
                    (DescribeGroupsResponse) responseFrame.responseBody(subHeader);
                final List<DescribeGroupsResponseData.DescribedGroup> detached = new ArrayList<>(
                    response.data().groups().size()
                );
                for (DescribeGroupsResponseData.DescribedGroup rg : response.data().groups()) {
                    // A group id the broker returns that is not in this scope keeps its
                    // broker-side name. Since it is not a requested client id, mergeResults later
                    // drops it.
                    final String clientGid = scope.get(rg.groupId());
                    detached.add(renameAndDetach(rg, clientGid != null ? clientGid : rg.groupId()));
                }
                return detached;
            })
            // Per-cluster fan-out resilience: if a target cluster times out, is unreachable, or
            // returns a connection error, do NOT collapse the whole DescribeGroups. Stamp the
            // groups we would have asked this cluster about with COORDINATOR_NOT_AVAILABLE so the
            // surviving clusters' groups still come back.
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, scope, err));
    }

    /**
     * Each failed group is reported under its client id, not its shadow id. That way it merges
     * with the same group's results from other clusters.
     */
    private static List<DescribeGroupsResponseData.DescribedGroup> stampClusterError(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        LinkedHashMap<String, String> scope,
        Throwable err
    ) {
        execCtx
            .withLogger(log)
            .debug(
                "DescribeGroups fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per group",
                clusterIndex,
                err.toString()
            );
        final List<DescribeGroupsResponseData.DescribedGroup> stamped = new ArrayList<>(scope.size());
        for (var e : scope.entrySet()) {
            stamped.add(
                new DescribeGroupsResponseData.DescribedGroup()
                    .setGroupId(e.getValue())
                    .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
            );
        }
        return stamped;
    }

    /**
     * Builds fresh group and member objects under the client id. mergeResults and
     * collapseShadowMembers later call setErrorCode and setMembers on these copies, not on the
     * deserialized response objects.
     */
    private static DescribeGroupsResponseData.DescribedGroup renameAndDetach(
        DescribeGroupsResponseData.DescribedGroup rg,
        String clientGid
    ) {
        final DescribeGroupsResponseData.DescribedGroup copy = new DescribeGroupsResponseData.DescribedGroup()
            .setGroupId(clientGid)
            .setErrorCode(rg.errorCode())
            .setGroupState(rg.groupState())
            .setProtocolType(rg.protocolType())
            .setProtocolData(rg.protocolData())
            .setAuthorizedOperations(rg.authorizedOperations());
        final List<DescribeGroupsResponseData.DescribedGroupMember> copyMembers = new ArrayList<>(rg.members().size());
        for (DescribeGroupsResponseData.DescribedGroupMember m : rg.members()) {
            copyMembers.add(
                new DescribeGroupsResponseData.DescribedGroupMember()
                    .setMemberId(m.memberId())
                    .setGroupInstanceId(m.groupInstanceId())
                    .setClientId(m.clientId())
                    .setClientHost(m.clientHost())
                    .setMemberMetadata(m.memberMetadata())
                    .setMemberAssignment(m.memberAssignment())
            );
        }
        copy.setMembers(copyMembers);
        return copy;
    }

    /**
     * Resolve, for every multiplexed client group id, the mapping from the shadow (backend-side)
     * member id to the client-visible member id (see
     * {@link ShadowMemberResolver#shadowToClientMemberIds}).
     * Groups are resolved one after another, in request order.
     */
    private Single<Map<String, Map<String, String>>> shadowMappings(List<String> clientGroupIds) {
        // concatMapSingle resolves one group at a time. A client id that appears twice produces
        // the same key, and toMap keeps only one entry for it.
        return Flowable
            .fromIterable(clientGroupIds)
            .concatMapSingle(gid ->
                ShadowMemberResolver
                    .shadowToClientMemberIds(multiplexStore, consumerGroupMultiplexStore, apiId, gid)
                    .map(map -> Map.entry(gid, map))
            )
            .toMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    private DescribeGroupsResponseData mergeResults(
        KafkaExecutionContextInternal execCtx,
        List<String> clientGroupIds,
        Object[] perClusterResults,
        Map<String, Map<String, String>> shadowToClient
    ) {
        // Multiple shadows can carry the same client gid (a group placed across
        // several clusters). Merge their described-group entries by client gid;
        // members get aggregated across all shadows for the same client gid.
        final Map<String, DescribeGroupsResponseData.DescribedGroup> accumulated = new HashMap<>();
        for (Object obj : perClusterResults) {
            @SuppressWarnings("unchecked")
            List<DescribeGroupsResponseData.DescribedGroup> bucket =
                (List<DescribeGroupsResponseData.DescribedGroup>) obj;
            for (DescribeGroupsResponseData.DescribedGroup g : bucket) {
                final DescribeGroupsResponseData.DescribedGroup existing = accumulated.get(g.groupId());
                if (existing == null) {
                    accumulated.put(g.groupId(), g);
                    continue;
                }
                // Combine the same client gid coming from two clusters. The most
                // common cause: a multiplexed group whose shadow ids both appear in
                // this fan-out. Member lists merge cleanly; protocol state and type
                // should agree between shadows so we keep the first-seen value.
                if (existing.errorCode() == Errors.NONE.code() && g.errorCode() != Errors.NONE.code()) {
                    existing.setErrorCode(g.errorCode());
                }
                // Only protocolType is checked. groupState, protocolData and authorizedOperations
                // also keep the first-seen values without comparison.
                if (!Objects.equals(existing.protocolType(), g.protocolType())) {
                    execCtx
                        .withLogger(log)
                        .debug(
                            "DescribeGroups merge: shadow protocolType divergence on group '{}' ({} vs {}); keeping first-seen value",
                            g.groupId(),
                            existing.protocolType(),
                            g.protocolType()
                        );
                }
                // Member lists are concatenated as they are. Members seen on several clusters are
                // folded together later in collapseShadowMembers.
                final List<DescribeGroupsResponseData.DescribedGroupMember> mergedMembers = new ArrayList<>(
                    existing.members()
                );
                mergedMembers.addAll(g.members());
                existing.setMembers(mergedMembers);
            }
        }

        // Re-key to client-id order, add the accumulated groups, and rename shadow
        // member ids back to client member ids when the mapping is available
        // (multiplex path).
        final DescribeGroupsResponseData data = new DescribeGroupsResponseData();
        for (String clientGid : clientGroupIds) {
            // remove() means a client id requested twice is described only once. Accumulated
            // groups that match no requested id are dropped.
            final DescribeGroupsResponseData.DescribedGroup g = accumulated.remove(clientGid);
            if (g != null) {
                // Only a multiplexed group has a mapping; its members are shadow members, collapsed
                // back to client members. Other groups' members are the clients' own.
                if (shadowToClient.containsKey(clientGid)) {
                    collapseShadowMembers(execCtx, clientGid, g, shadowToClient.get(clientGid));
                }
                data.groups().add(g);
            }
        }
        return data;
    }

    /**
     * Collapses the per-cluster shadow members of one group back into a single client-visible view.
     * The shadow members that resolve to the same client member id are the same client member seen
     * on different clusters: their {@code ConsumerProtocol} assignments are merged and reported once,
     * instead of being stitched in separately.
     *
     * <p>Membership is server-driven: the data comes from the clusters' DescribeGroups responses and
     * the shadow-to-client mapping, never from a locally-maintained member list.
     */
    private void collapseShadowMembers(
        KafkaExecutionContextInternal execCtx,
        String clientGid,
        DescribeGroupsResponseData.DescribedGroup group,
        Map<String, String> shadowToClient
    ) {
        // With no members there is nothing to map, so no omission is logged.
        if (group.members().isEmpty()) {
            return;
        }
        // insertion-ordered so the collapsed member order is deterministic.
        final LinkedHashMap<String, List<DescribeGroupsResponseData.DescribedGroupMember>> byClientMember =
            new LinkedHashMap<>();
        int unmapped = 0;
        for (DescribeGroupsResponseData.DescribedGroupMember shadow : group.members()) {
            final String clientMemberId = shadowToClient.get(shadow.memberId());
            if (clientMemberId == null) {
                unmapped++;
                continue;
            }
            // Shadows of the same client member, one per cluster, end up in one list. Their
            // first-seen order sets the collapsed member order.
            byClientMember.computeIfAbsent(clientMemberId, k -> new ArrayList<>()).add(shadow);
        }
        if (unmapped > 0) {
            // Backend members without a client id in the multiplex membership index are
            // omitted from the response.
            execCtx
                .withLogger(log)
                .debug(
                    "DescribeGroups for group '{}': {} of {} backend member(s) could not be mapped to a client member and were omitted; the multiplex membership index is incomplete (TTL expiry, a join served by another pod without a distributed cache, or a group not joined through this gateway)",
                    clientGid,
                    unmapped,
                    group.members().size()
                );
        }
        final List<DescribeGroupsResponseData.DescribedGroupMember> collapsed = new ArrayList<>(byClientMember.size());
        for (var e : byClientMember.entrySet()) {
            collapsed.add(collapseOne(execCtx, clientGid, e.getKey(), e.getValue()));
        }
        group.setMembers(collapsed);
    }

    /** Collapses N shadow members of one client member into one client-visible member. */
    private DescribeGroupsResponseData.DescribedGroupMember collapseOne(
        KafkaExecutionContextInternal execCtx,
        String clientGid,
        String clientMemberId,
        List<DescribeGroupsResponseData.DescribedGroupMember> shadows
    ) {
        // Identity fields are identical across the shadows (same client member on each cluster); the
        // first shadow's are reused verbatim.
        final DescribeGroupsResponseData.DescribedGroupMember first = shadows.get(0);
        // memberMetadata is also taken from the first shadow only. The other shadows' metadata is
        // not compared.
        final DescribeGroupsResponseData.DescribedGroupMember collapsed = new DescribeGroupsResponseData.DescribedGroupMember()
            .setMemberId(clientMemberId)
            .setGroupInstanceId(first.groupInstanceId())
            .setClientId(first.clientId())
            .setClientHost(first.clientHost())
            .setMemberMetadata(first.memberMetadata());

        // Union the per-cluster assignments: a member whose assignment spans clusters
        // gets the union, each cluster contributing only its own share.
        final List<TopicPartition> union = new ArrayList<>();
        for (DescribeGroupsResponseData.DescribedGroupMember shadow : shadows) {
            final byte[] bytes = shadow.memberAssignment();
            // A shadow with no assignment adds no partitions and is not treated as a decode
            // failure.
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            try {
                final ConsumerPartitionAssignor.Assignment decoded = ConsumerProtocol.deserializeAssignment(
                    ByteBuffer.wrap(bytes)
                );
                // Partitions are appended with no de-duplication. For example, shadows [t-0, t-1]
                // and [t-2] give [t-0, t-1, t-2].
                union.addAll(decoded.partitions());
            } catch (RuntimeException e) {
                // A shadow with a non-ConsumerProtocol (or corrupt) assignment: skip it rather than
                // fail the whole response, and surface it at DEBUG so the drop is diagnosable.
                execCtx
                    .withLogger(log)
                    .debug(
                        "DescribeGroups for group '{}' member '{}': could not decode a shadow assignment ({}); omitting its partitions from the merged assignment",
                        clientGid,
                        clientMemberId,
                        e.toString()
                    );
            }
        }
        // An assignment is written only if some partitions were decoded or the first shadow
        // carried assignment bytes. So a first shadow whose bytes all failed to decode still gets
        // an encoded empty assignment. The re-encoded assignment carries no user data, because
        // null is passed.
        if (!union.isEmpty() || first.memberAssignment() != null) {
            final java.nio.ByteBuffer encoded = ConsumerProtocol.serializeAssignment(
                new ConsumerPartitionAssignor.Assignment(union, null)
            );
            collapsed.setMemberAssignment(Utils.toArray(encoded));
        }
        return collapsed;
    }
}
