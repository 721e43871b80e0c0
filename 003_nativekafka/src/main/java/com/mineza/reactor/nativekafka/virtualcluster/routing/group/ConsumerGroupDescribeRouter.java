/*
 * Answers a client's ConsumerGroupDescribe by fanning it out to backend clusters and stitching the
 * answers back together. GroupPlacement decides where each requested group lives: a multiplexed
 * group is addressed under a shadow id on each of its clusters, any other group on its single
 * target cluster. Every (cluster, group) pair becomes its own sub-request through
 * forwardToCluster, which renames the returned group back to the client id and turns a failed call
 * into COORDINATOR_NOT_AVAILABLE entries. Once all sub-requests finish, shadowMappings loads
 * shadow-to-client member ids for multiplexed groups. mergeResults then combines each group's
 * entries across clusters, and collapseShadowMembers folds shadow members back into client members
 * before the response is written.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.ConsumerGroupDescribeRequestData;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.ConsumerGroupDescribeResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Routing logic for {@link ApiKeys#CONSUMER_GROUP_DESCRIBE} on the gateway.
 */
public class ConsumerGroupDescribeRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(ConsumerGroupDescribeRouter.class);

    /**
     * Scope key handed to GroupPlacement and ShadowMemberResolver together with the stores.
     */
    private final String apiId;
    /**
     * Used both to place groups and to resolve shadow member ids.
     */
    private final GroupMultiplexStore multiplexStore;
    /**
     * Used only when resolving shadow member ids for multiplexed groups.
     */
    private final ConsumerGroupMultiplexStore consumerMultiplexStore;
    private final GroupClusterRouter groupClusterRouter;

    public ConsumerGroupDescribeRouter(
        String apiId,
        GroupMultiplexStore multiplexStore,
        ConsumerGroupMultiplexStore consumerMultiplexStore,
        GroupClusterRouter groupClusterRouter
    ) {
        this.apiId = apiId;
        this.multiplexStore = multiplexStore;
        this.consumerMultiplexStore = consumerMultiplexStore;
        this.groupClusterRouter = groupClusterRouter;
    }

    /**
     * The returned Completable finishes once the merged response has been written to the client.
     * boundCluster is passed unchanged to GroupPlacement.of.
     */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender,
        int boundCluster
    ) {
        RequestHeader header = request.requestHeader();
        ConsumerGroupDescribeRequest body = (ConsumerGroupDescribeRequest) request.requestBody();
        boolean includeAuthorizedOps = body.data().includeAuthorizedOperations();
        // A null id list is treated as empty, so the early return below covers both cases.
        List<String> clientGroupIds = body.data().groupIds() == null ? List.of() : new ArrayList<>(body.data().groupIds());

        if (clientGroupIds.isEmpty()) {
            // Nothing to describe — return an empty response without bothering upstream.
            return RouterFrames.writeResponse(execCtx, client, header, new ConsumerGroupDescribeResponseData());
        }

        return GroupPlacement.of(clientGroupIds, multiplexStore, apiId, groupClusterRouter, boundCluster)
            .flatMapCompletable(placements -> {
                // Regroup client group ids by their target cluster(s); a multiplexed group is
                // addressed on each of its clusters under its shadow id. Every group is then
                // sent as its own sub-request.
                Map<Integer, LinkedHashMap<String, String>> perCluster = new TreeMap<>();
                for (GroupPlacement placement : placements) {
                    String clientGroupId = placement.clientGroupId();
                    if (placement.multiplexed()) {
                        for (int ci : placement.multiplexClusters()) {
                            String shadow = ShadowNamer.groupId(clientGroupId, ci);
                            perCluster.computeIfAbsent(ci, k -> new LinkedHashMap<>()).put(shadow, clientGroupId);
                        }
                    } else {
                        perCluster.computeIfAbsent(placement.target(), k -> new LinkedHashMap<>()).put(clientGroupId, clientGroupId);
                    }
                }

                List<Single<List<ConsumerGroupDescribeResponseData.DescribedGroup>>> calls = new ArrayList<>();
                for (Map.Entry<Integer, LinkedHashMap<String, String>> entry : perCluster.entrySet()) {
                    int clusterIndex = entry.getKey();
                    LinkedHashMap<String, String> scope = entry.getValue();
                    for (Map.Entry<String, String> group : scope.entrySet()) {
                        // The one-entry map is also the lookup forwardToCluster uses to rename the
                        // reply and to stamp errors.
                        LinkedHashMap<String, String> single = new LinkedHashMap<>(Map.of(group.getKey(), group.getValue()));
                        calls.add(forwardToCluster(execCtx, clusterIndex, single, header.apiVersion(), includeAuthorizedOps, sender));
                    }
                }
                // results holds the call outputs in the order the calls were added. Each call
                // replaces its own failure with error entries, so one unreachable cluster still
                // leaves the other groups' answers in the response.
                return Single.zip(calls, results -> results)
                    .flatMap(results -> shadowMappings(GroupPlacement.multiplexedIds(placements)).map(shadowToClient ->
                        mergeResults(execCtx, clientGroupIds, results, shadowToClient)
                    ))
                    .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, header, merged));
            });
    }

    /**
     * Sends one sub-request to clusterIndex for the ids in scope's keys and returns the described
     * groups renamed to client ids. A send error, a parse error or a timeout yields stamped error
     * entries instead of a failed Single.
     */
    private Single<List<ConsumerGroupDescribeResponseData.DescribedGroup>> forwardToCluster(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        LinkedHashMap<String, String> scope,
        short apiVersion,
        boolean includeAuthorizedOps,
        ClusterRequestSender sender
    ) {
        ConsumerGroupDescribeRequestData data = new ConsumerGroupDescribeRequestData()
            .setGroupIds(new ArrayList<>(scope.keySet()))
            .setIncludeAuthorizedOperations(includeAuthorizedOps);
        // Built at the client's own API version, so the backend answers in the same version the
        // client expects.
        ConsumerGroupDescribeRequest sub = new ConsumerGroupDescribeRequest.Builder(data, true).build(apiVersion);
        // The sub-request carries its own gateway correlation id. The same header is used below
        // to parse the response for the client's API version.
        var subHeader = new RequestHeader(
            ApiKeys.CONSUMER_GROUP_DESCRIBE,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        // The header version comes from the sub header, so the header and body encodings match the
        // chosen API version.
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(subHeader.data(), subHeader.headerVersion(), sub.data(), subHeader.apiVersion()))
        );
        // Exceeding VirtualClusterTimeouts.BACKEND_CALL raises an error here, which the
        // onErrorReturn below converts into per-group error entries.
        return sender
            .send(clusterIndex, frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                ConsumerGroupDescribeResponse response = (ConsumerGroupDescribeResponse) responseFrame.responseBody(subHeader);
                List<ConsumerGroupDescribeResponseData.DescribedGroup> detached = new ArrayList<>(response.data().groups().size());
                for (ConsumerGroupDescribeResponseData.DescribedGroup source : response.data().groups()) {
                    // Scope keys are the ids actually sent (shadow or client). A backend group id
                    // missing from scope keeps its backend name unchanged.
                    String clientGroupId = scope.get(source.groupId());
                    detached.add(renameAndDetach(source, clientGroupId != null ? clientGroupId : source.groupId()));
                }
                return detached;
            })
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, scope, err));
    }

    /**
     * Builds one DescribedGroup per scope entry under the client group id, carrying
     * COORDINATOR_NOT_AVAILABLE and no members. The cause is only logged at debug, so the client
     * sees nothing but the error code.
     */
    private static List<ConsumerGroupDescribeResponseData.DescribedGroup> stampClusterError(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        LinkedHashMap<String, String> scope,
        Throwable err
    ) {
        execCtx
            .withLogger(log)
            .debug(
                "ConsumerGroupDescribe fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per group",
                clusterIndex,
                err.toString()
            );
        List<ConsumerGroupDescribeResponseData.DescribedGroup> stamped = new ArrayList<>(scope.size());
        for (Map.Entry<String, String> entry : scope.entrySet()) {
            stamped.add(
                new ConsumerGroupDescribeResponseData.DescribedGroup()
                    .setGroupId(entry.getValue())
                    .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
            );
        }
        return stamped;
    }

    /**
     * Builds a fresh DescribedGroup with every field taken from source except the group id, and
     * rebuilds each member with its own new topic-name list. mergeResults and
     * collapseShadowMembers later replace member lists on these copies through setMembers.
     */
    private static ConsumerGroupDescribeResponseData.DescribedGroup renameAndDetach(
        ConsumerGroupDescribeResponseData.DescribedGroup source,
        String clientGroupId
    ) {
        ConsumerGroupDescribeResponseData.DescribedGroup copy = new ConsumerGroupDescribeResponseData.DescribedGroup()
            .setErrorCode(source.errorCode())
            .setErrorMessage(source.errorMessage())
            .setGroupId(clientGroupId)
            .setGroupState(source.groupState())
            .setGroupEpoch(source.groupEpoch())
            .setAssignmentEpoch(source.assignmentEpoch())
            .setAssignorName(source.assignorName())
            .setAuthorizedOperations(source.authorizedOperations());
        List<ConsumerGroupDescribeResponseData.Member> members = new ArrayList<>(source.members().size());
        for (ConsumerGroupDescribeResponseData.Member m : source.members()) {
            members.add(
                new ConsumerGroupDescribeResponseData.Member()
                    .setMemberId(m.memberId())
                    .setInstanceId(m.instanceId())
                    .setRackId(m.rackId())
                    .setMemberEpoch(m.memberEpoch())
                    .setClientId(m.clientId())
                    .setClientHost(m.clientHost())
                    .setSubscribedTopicNames(new ArrayList<>(m.subscribedTopicNames()))
                    .setSubscribedTopicRegex(m.subscribedTopicRegex())
                    .setAssignment(m.assignment())
                    .setTargetAssignment(m.targetAssignment())
            );
        }
        copy.setMembers(members);
        return copy;
    }

    /** Per multiplexed client group id: shadow member id → client member id. */
    private Single<Map<String, Map<String, String>>> shadowMappings(List<String> clientGroupIds) {
        // Resolves groups one at a time in list order and keys the result by client group id. An
        // empty list yields an empty map, so mergeResults then collapses nothing.
        return Flowable.fromIterable(clientGroupIds)
            .concatMapSingle(clientGroupId ->
                ShadowMemberResolver.shadowToClientMemberIds(multiplexStore, consumerMultiplexStore, apiId, clientGroupId)
                    .map(mapping -> Map.entry(clientGroupId, mapping))
            )
            .toMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    /**
     * Merges the per-call lists into one response. The first entry seen for a group id is kept;
     * later entries for the same id append their members and may add an error. Example: g answers
     * NONE with member a on cluster 0, and cluster 2 is stamped COORDINATOR_NOT_AVAILABLE; the
     * merged g carries COORDINATOR_NOT_AVAILABLE with member a.
     */
    private ConsumerGroupDescribeResponseData mergeResults(
        KafkaExecutionContextInternal execCtx,
        List<String> clientGroupIds,
        Object[] perClusterResults,
        Map<String, Map<String, String>> shadowToClient
    ) {
        Map<String, ConsumerGroupDescribeResponseData.DescribedGroup> accumulated = new HashMap<>();
        for (Object obj : perClusterResults) {
            // Each element is one list returned by forwardToCluster, so the unchecked cast matches
            // what was zipped.
            List<ConsumerGroupDescribeResponseData.DescribedGroup> bucket = (List<ConsumerGroupDescribeResponseData.DescribedGroup>) obj;
            for (ConsumerGroupDescribeResponseData.DescribedGroup g : bucket) {
                ConsumerGroupDescribeResponseData.DescribedGroup existing = accumulated.get(g.groupId());
                if (existing == null) {
                    accumulated.put(g.groupId(), g);
                } else {
                    // Only a NONE entry takes another entry's error; once an error is set, later
                    // errors do not replace it.
                    if (existing.errorCode() == Errors.NONE.code() && g.errorCode() != Errors.NONE.code()) {
                        existing.setErrorCode(g.errorCode());
                        existing.setErrorMessage(g.errorMessage());
                    }
                    // Appends into a new list rather than the existing one, then stores that list
                    // on the kept entry.
                    List<ConsumerGroupDescribeResponseData.Member> mergedMembers = new ArrayList<>(existing.members());
                    mergedMembers.addAll(g.members());
                    existing.setMembers(mergedMembers);
                }
            }
        }
        ConsumerGroupDescribeResponseData data = new ConsumerGroupDescribeResponseData();
        for (String clientGroupId : clientGroupIds) {
            // The output follows the client's request order. Removing the entry makes a repeated
            // id appear only once, because the second lookup finds nothing. A group no cluster
            // answered for is left out.
            ConsumerGroupDescribeResponseData.DescribedGroup g = accumulated.remove(clientGroupId);
            if (g != null) {
                // Only a multiplexed group has a mapping entry; its members are shadow members,
                // collapsed back to client members. Other groups' members are the clients' own.
                if (shadowToClient.containsKey(clientGroupId)) {
                    collapseShadowMembers(execCtx, clientGroupId, g, shadowToClient.get(clientGroupId));
                }
                data.groups().add(g);
            }
        }
        return data;
    }

    /**
     * Several clients may share a single shadow group on a backend cluster, so describing it
     * returns shadow members. Collapse them down to one member per real client member (identity
     * restored, assignments unioned across that client's shadow members).
     *
     * <p>If a backend member id can not be mapped to a client member (the multiplex membership index
     * is incomplete) it is omitted rather than leaked as a shadow id to the client; this is logged at
     * debug.
     */
    private void collapseShadowMembers(
        KafkaExecutionContextInternal execCtx,
        String clientGroupId,
        ConsumerGroupDescribeResponseData.DescribedGroup group,
        Map<String, String> shadowToClient
    ) {
        // With no members there is nothing to map, so the empty list is left as it is.
        if (group.members().isEmpty()) {
            return;
        }
        // LinkedHashMap keeps client members in the order their first shadow member appears.
        LinkedHashMap<String, List<ConsumerGroupDescribeResponseData.Member>> byClientMember = new LinkedHashMap<>();
        int unmapped = 0;
        for (ConsumerGroupDescribeResponseData.Member shadow : group.members()) {
            // A member id missing from the mapping is counted and dropped, never passed through.
            String clientMemberId = shadowToClient.get(shadow.memberId());
            if (clientMemberId == null) {
                unmapped++;
                continue;
            }
            byClientMember.computeIfAbsent(clientMemberId, k -> new ArrayList<>()).add(shadow);
        }
        if (unmapped > 0) {
            execCtx
                .withLogger(log)
                .debug(
                    "ConsumerGroupDescribe for group '{}': {} of {} backend member(s) could not be mapped to a client member "
                        + "and were omitted; the multiplex membership index is incomplete",
                    clientGroupId,
                    unmapped,
                    group.members().size()
                );
        }
        // Yields one member per distinct client member id. If no member could be mapped, the group
        // ends up with an empty member list.
        List<ConsumerGroupDescribeResponseData.Member> collapsed = new ArrayList<>(byClientMember.size());
        for (Map.Entry<String, List<ConsumerGroupDescribeResponseData.Member>> entry : byClientMember.entrySet()) {
            collapsed.add(collapseOne(entry.getKey(), entry.getValue()));
        }
        group.setMembers(collapsed);
    }

    /** Merge one client's shadow member(s) into a single client-facing member (identity + union). */
    private ConsumerGroupDescribeResponseData.Member collapseOne(
        String clientMemberId,
        List<ConsumerGroupDescribeResponseData.Member> shadows
    ) {
        // The list is never empty, since computeIfAbsent adds a member whenever it creates an
        // entry. Identity and scalar fields come from the first shadow only; differing values on
        // later shadows are discarded.
        ConsumerGroupDescribeResponseData.Member first = shadows.get(0);
        ConsumerGroupDescribeResponseData.Member collapsed = new ConsumerGroupDescribeResponseData.Member()
            .setMemberId(clientMemberId)
            .setInstanceId(first.instanceId())
            .setRackId(first.rackId())
            .setMemberEpoch(first.memberEpoch())
            .setClientId(first.clientId())
            .setClientHost(first.clientHost())
            .setSubscribedTopicRegex(first.subscribedTopicRegex());
        // TreeSet removes duplicates and sorts names, e.g. shadows subscribed to [b, a] and [a, c]
        // give [a, b, c].
        TreeSet<String> topics = new TreeSet<>();
        List<ConsumerGroupDescribeResponseData.TopicPartitions> assigned = new ArrayList<>();
        List<ConsumerGroupDescribeResponseData.TopicPartitions> target = new ArrayList<>();
        for (ConsumerGroupDescribeResponseData.Member shadow : shadows) {
            topics.addAll(shadow.subscribedTopicNames());
            // Assignments are concatenated without merging per topic, so two shadows that each
            // hold partitions of topic t yield two TopicPartitions entries for t. A null
            // assignment adds nothing.
            if (shadow.assignment() != null) {
                assigned.addAll(shadow.assignment().topicPartitions());
            }
            if (shadow.targetAssignment() != null) {
                target.addAll(shadow.targetAssignment().topicPartitions());
            }
        }
        collapsed.setSubscribedTopicNames(new ArrayList<>(topics));
        // A non-null Assignment is always set, even when no shadow had one, in which case its
        // partition list is empty.
        collapsed.setAssignment(new ConsumerGroupDescribeResponseData.Assignment().setTopicPartitions(assigned));
        collapsed.setTargetAssignment(new ConsumerGroupDescribeResponseData.Assignment().setTopicPartitions(target));
        return collapsed;
    }
}
