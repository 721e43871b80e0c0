package com.mineza.reactor.nativekafka.virtualcluster.routing;

import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.core.SubscriptionDecoder;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MultiClusterBrokerResolver;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexHandlers;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.GroupClusterRouter;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.kafka.common.message.ConsumerGroupHeartbeatResponseData;
import org.apache.kafka.common.message.HeartbeatResponseData;
import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.LeaveGroupResponseData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.message.SyncGroupResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatResponse;
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.HeartbeatResponse;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;
import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.SyncGroupResponse;
import org.slf4j.Logger;

/**
 * Routes and intercepts consumer-group requests across a multi-cluster topology.
 *
 * <p>Each GROUP request takes one of these paths:
 *
 * <ol>
 *   <li><b>Subscription-aware routing</b> — JOIN_GROUP and CONSUMER_GROUP_HEARTBEAT are routed
 *       by the clusters owning their subscribed topics. A single owning cluster is cached for the
 *       group; the request is forwarded when it matches the client's cluster, otherwise
 *       NOT_COORDINATOR is returned.</li>
 *   <li><b>Cache-routed</b> — HEARTBEAT, SYNC_GROUP and LEAVE_GROUP are routed using the
 *       {@link GroupClusterRouter} cache.</li>
 *   <li><b>Multiplex interception</b> — subscriptions spanning several clusters, gateway-managed
 *       members and members known to the multiplex store are handled by the multiplex handlers.</li>
 * </ol>
 *
 * <p>Responses produced by the gateway itself (synthetic errors, multiplex responses) are
 * written back under the originating request's correlation id via
 * {@link RouterFrames#writeFrameViaCorrelation}.
 */
public class GroupRequestRouter {
    private static final Logger log = NodeLoggerFactory.getLogger(GroupRequestRouter.class);
    private final MultiClusterBrokerResolver brokerResolver;
    private final VirtualBrokerIdMapper brokerIdMapper;
    private final GroupClusterRouter groupClusterRouter;
    private final MetadataCacheService metadataCache;
    private final TopicClusterIndexService topicIndex;
    private final MultiplexHandlers multiplex;

    public GroupRequestRouter(
        MultiClusterBrokerResolver brokerResolver,
        VirtualBrokerIdMapper brokerIdMapper,
        GroupClusterRouter groupClusterRouter,
        MetadataCacheService metadataCache,
        TopicClusterIndexService topicIndex,
        MultiplexHandlers multiplex
    ) {
        this.brokerResolver = brokerResolver;
        this.brokerIdMapper = brokerIdMapper;
        this.groupClusterRouter = groupClusterRouter;
        this.metadataCache = metadataCache;
        this.topicIndex = topicIndex;
        this.multiplex = multiplex;
    }

    /**
     * Exposes the underlying {@link GroupClusterRouter}.
     */
    public GroupClusterRouter clusterRouter() {
        return groupClusterRouter;
    }

    // ── Subscription-aware routing ───────────────────────────────

    /**
     * Routes JOIN_GROUP and CONSUMER_GROUP_HEARTBEAT requests to the backend cluster that owns
     * the subscription topics, using the {@link GroupClusterRouter} cache.
     *
     * <p><b>JOIN_GROUP</b> decodes the subscribed topics and resolves each topic's cluster via
     * {@link TopicClusterIndexService}. When the topics span several backend clusters the
     * request is handed to the multiplex join handler; when they all live on a single cluster,
     * that cluster is cached for the group and the request is forwarded or refused with
     * NOT_COORDINATOR.
     *
     * <p><b>CONSUMER_GROUP_HEARTBEAT</b> — a gateway-managed member (memberId starting with
     * {@code gw-}) is handled by the multiplex heartbeat handler; any other member is routed
     * by its {@code subscribedTopicNames} in the same way as JOIN_GROUP.
     */
    public Completable handleSubscriptionAware(
        KafkaExecutionContextInternal execCtx,
        KafkaClientSocket client,
        KafkaServerSocket server,
        ClusterRequestSender sender
    ) {
        // The cluster index is read from the connection's internal attributes. A connection
        // without one has no cluster to compare against, so the request is forwarded untouched and
        // no group routing takes place.
        KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        Integer clientCluster = (Integer) connCtx.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
        if (clientCluster == null) {
            return client.write(execCtx);
        }

        KafkaFrame request = execCtx.request().frame();
        ApiKeys apiKey = execCtx.apiKey();

        String groupId;
        Optional<Set<String>> subscription;

        // Only JOIN_GROUP and CONSUMER_GROUP_HEARTBEAT carry a subscription. Any other apiKey
        // reaching this method is forwarded as-is, before the reserved-id check or any cache
        // lookup.
        if (apiKey == ApiKeys.JOIN_GROUP) {
            JoinGroupRequest body = request.requestBody();
            groupId = body.data().groupId();
            subscription = SubscriptionDecoder.decodeJoinGroup(body);
        } else if (apiKey == ApiKeys.CONSUMER_GROUP_HEARTBEAT) {
            ConsumerGroupHeartbeatRequest body = request.requestBody();
            groupId = body.data().groupId();
            subscription = SubscriptionDecoder.decodeConsumerGroupHeartbeat(body);
        } else {
            return client.write(execCtx);
        }

        // Reject client-supplied group ids that would collide with the gateway's internal
        // shadow-group namespace.
        if (ShadowNamer.isReservedGroupId(groupId)) {
            return writeReservedGroupIdRefusal(execCtx, server, groupId);
        }

        // Only CONSUMER_GROUP_HEARTBEAT members whose id carries the `gw-` prefix are
        // treated as gateway-managed.
        final String group = groupId;
        final Optional<Set<String>> subscribed = subscription;
        // Starting from Single.just(false) keeps both branches in one reactive chain. JOIN_GROUP
        // is therefore never treated as gateway-managed, whatever its memberId.
        Single<Boolean> managed = Single.just(false);
        if (apiKey == ApiKeys.CONSUMER_GROUP_HEARTBEAT) {
            String mid = ((ConsumerGroupHeartbeatRequest) request.requestBody()).data().memberId();
            // A null memberId counts as unmanaged, so the member is routed by subscription.
            managed = Single.just(mid != null && mid.startsWith("gw-"));
        }

        return managed.flatMapCompletable(isManaged -> {
            if (isManaged) {
                ConsumerGroupHeartbeatRequest cghRequest = (ConsumerGroupHeartbeatRequest) request.requestBody();
                return multiplex
                    .consumerGroupHeartbeat()
                    .handle(execCtx, cghRequest, multiplex.apiId(), sender)
                    .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, request.requestHeader(), data));
            }
            return routeBySubscription(execCtx, client, server, sender, request, apiKey, group, subscribed, clientCluster);
        });
    }

    /**
     * Routes an unmanaged JOIN_GROUP / CONSUMER_GROUP_HEARTBEAT by the clusters owning its
     * subscribed topics, falling back to the cached cluster when no subscription was decoded.
     */
    private Completable routeBySubscription(
        KafkaExecutionContextInternal execCtx,
        KafkaClientSocket client,
        KafkaServerSocket server,
        ClusterRequestSender sender,
        KafkaFrame request,
        ApiKeys apiKey,
        String groupId,
        Optional<Set<String>> subscription,
        int clientCluster
    ) {
        // With no decoded subscription, three outcomes are possible. A cached cluster that differs
        // from the client's yields NOT_COORDINATOR. A matching cached cluster, or no cached
        // cluster at all, forwards the request. Deferring client.write means the forward is only
        // started when the refusal branch was not taken.
        if (subscription.isEmpty()) {
            // No decodable subscription: the only routing hint left is the group's cached cluster.
            return groupClusterRouter.getCachedCluster(groupId)
                .filter(cached -> cached != clientCluster)
                .map(cached -> writeNotCoordinator(execCtx, server, groupId, clientCluster, cached))
                .defaultIfEmpty(Completable.defer(() -> client.write(execCtx)))
                .flatMapCompletable(c -> c);
        }

        Set<String> topics = subscription.get();
        // Topic-to-cluster lookups happen only after the merged metadata has been obtained, inside
        // this callback.
        return metadataCache
            .getOrWaitMergedMetadata(sender)
            .flatMapCompletable(metadata -> {
                // Topics that are missing from the index are left out of this map and do not count
                // toward the cluster total. For example, a→0, b→1 and c unknown gives {0:[a],
                // 1:[b]}. That is two clusters, so the request goes to multiplex, and c is passed
                // along as unresolved.
                Map<Integer, Set<String>> topicsByCluster = decomposeTopicsByCluster(topics);
                Set<Integer> resolvedClusters = topicsByCluster.keySet();

                // Only JOIN_GROUP receives the per-cluster split and the unresolved topics. The
                // consumer-group heartbeat handler gets just the request.
                if (resolvedClusters.size() > 1) {
                    if (apiKey == ApiKeys.JOIN_GROUP) {
                        JoinGroupRequest joinRequest = (JoinGroupRequest) request.requestBody();
                        return multiplex
                            .joinGroup()
                            .handle(execCtx, joinRequest, multiplex.apiId(), topicsByCluster, unresolvedTopics(topics, topicsByCluster), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, request.requestHeader(), data));
                    }
                    ConsumerGroupHeartbeatRequest cghRequest = (ConsumerGroupHeartbeatRequest) request.requestBody();
                    return multiplex
                        .consumerGroupHeartbeat()
                        .handle(execCtx, cghRequest, multiplex.apiId(), sender)
                        .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, request.requestHeader(), data));
                }

                // Every subscribed topic was unknown to the index, so no cluster can be chosen and
                // nothing is cached.
                if (resolvedClusters.isEmpty()) {
                    // Topics not yet in the index: forward unchanged
                    return client.write(execCtx);
                }

                // Exactly one key remains at this point, so the first element is the only cluster.
                int subscriptionCluster = resolvedClusters.iterator().next();

                // The cluster is cached even when the reply below is NOT_COORDINATOR. Later
                // HEARTBEAT, SYNC_GROUP and LEAVE_GROUP requests for this group are routed by this
                // entry.
                Completable cached = groupClusterRouter.cacheCluster(groupId, subscriptionCluster);
                // Drop any multiplex store entry for this member now that the group is single-cluster
                String memberId = apiKey == ApiKeys.JOIN_GROUP
                    ? ((JoinGroupRequest) request.requestBody()).data().memberId()
                    : ((ConsumerGroupHeartbeatRequest) request.requestBody()).data().memberId();
                // A null or empty memberId, as on a member's first JOIN_GROUP, has no store entry
                // to remove, so the removal is skipped.
                Completable purged = memberId != null && !memberId.isEmpty()
                    ? multiplex.store().rxRemove(multiplex.apiId(), groupId, memberId)
                    : Completable.complete();

                // The order is fixed: cache, then purge, then reply. The forward or refusal is
                // deferred, so it starts only after both store operations have completed. If
                // either of them errors, nothing is written.
                return cached
                    .andThen(purged)
                    .andThen(
                        Completable.defer(() ->
                                subscriptionCluster != clientCluster
                                    ? writeNotCoordinator(execCtx, server, groupId, clientCluster, subscriptionCluster)
                                    : client.write(execCtx)
                            )
                    );
            });
    }

    /**
     * Builds a map from cluster index to the subscribed topic names on that cluster. An empty
     * input, or one with no indexed topics, yields an empty map.
     */
    private Map<Integer, Set<String>> decomposeTopicsByCluster(Set<String> topics) {
        Map<Integer, Set<String>> result = new HashMap<>();
        for (String topicName : topics) {
            OptionalInt c = topicIndex.getClusterIndex(Topic.byName(topicName));
            if (c.isPresent()) {
                result.computeIfAbsent(c.getAsInt(), k -> new HashSet<>()).add(topicName);
            }
        }
        return result;
    }

    /**
     * Returns the subscribed topics that appear under no cluster. For example, topics {a,b,c} with
     * map {0:[a], 1:[b]} give {c}.
     */
    private static Set<String> unresolvedTopics(Set<String> topics, Map<Integer, Set<String>> topicsByCluster) {
        Set<String> resolved = new HashSet<>();
        topicsByCluster.values().forEach(resolved::addAll);
        Set<String> unresolved = new HashSet<>(topics);
        unresolved.removeAll(resolved);
        return unresolved;
    }

    // ── Cache-routed membership keepalives ───────────────────────────

    /**
     * Routes HEARTBEAT, SYNC_GROUP, and LEAVE_GROUP requests using the
     * {@link GroupClusterRouter} cache rather than extracting topics from the request itself.
     *
     * <p>These requests carry no subscription or topic data, so {@link #handleSubscriptionAware}
     * cannot resolve their cluster; the cluster cached for the group is used instead.
     *
     * <p>Members known to the multiplex store are dispatched through the multiplex handlers.
     * All other requests fall back to the cache-routed forwarder.
     */
    public Completable handleCacheRouted(
        KafkaExecutionContextInternal execCtx,
        KafkaClientSocket client,
        KafkaServerSocket server,
        ClusterRequestSender sender
    ) {
        // This method uses the same cluster-index attribute as handleSubscriptionAware. Without it
        // the request is forwarded unchanged.
        KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        Integer clientCluster = (Integer) connCtx.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
        if (clientCluster == null) {
            return client.write(execCtx);
        }

        KafkaFrame request = execCtx.request().frame();
        ApiKeys apiKey = execCtx.apiKey();
        // A null result means the apiKey is not HEARTBEAT, SYNC_GROUP or LEAVE_GROUP, so there is
        // no group to route by.
        String groupId = extractGroupId(apiKey, request);
        if (groupId == null) {
            return client.write(execCtx);
        }

        // Reserved-group-id guardrail, mirroring handleSubscriptionAware
        if (ShadowNamer.isReservedGroupId(groupId)) {
            return writeReservedGroupIdRefusal(execCtx, server, groupId);
        }

        // The multiplex store is consulted first. Only when no member of the request has an entry
        // does the request fall through to the cached-cluster check. Deferring keeps that check
        // from starting when multiplex handles the request.
        return dispatchMultiplexCacheRouted(execCtx, server, request, apiKey, groupId, sender).defaultIfEmpty(
            Completable.defer(() -> forwardCacheRouted(execCtx, client, server, groupId, clientCluster))
        ).flatMapCompletable(c -> c);
    }

    /**
     * Single-cluster path for HEARTBEAT/SYNC_GROUP/LEAVE_GROUP. Forwards the request when
     * the cached cluster matches the client's or nothing is cached, and emits a
     * NOT_COORDINATOR refusal when the cached cluster differs.
     */
    private Completable forwardCacheRouted(
        KafkaExecutionContextInternal execCtx,
        KafkaClientSocket client,
        KafkaServerSocket server,
        String groupId,
        int clientCluster
    ) {
        // A missing cache entry forwards the request rather than refusing it. Only a cached
        // cluster that differs from the client's produces NOT_COORDINATOR.
        return groupClusterRouter.getCachedCluster(groupId)
                .filter(cached -> cached != clientCluster)
                .map(cached -> writeNotCoordinator(execCtx, server, groupId, clientCluster, cached))
                .defaultIfEmpty(Completable.defer(() -> client.write(execCtx)))
                .flatMapCompletable(c -> c);
    }

    /**
     * Tries to dispatch the multiplex path for HEARTBEAT/SYNC_GROUP/LEAVE_GROUP.
     * Returns {@link Maybe#empty()} when the request should fall back to the
     * cache-routed forwarder:
     * <ul>
     *   <li>apiKey is not HEARTBEAT/SYNC_GROUP/LEAVE_GROUP</li>
     *   <li>SYNC_GROUP / HEARTBEAT carry a memberId with no entry in the multiplex store</li>
     *   <li>LEAVE_GROUP carries no member with an entry in the multiplex store</li>
     * </ul>
     * Otherwise emits the Completable that runs the multiplex handler and writes its
     * response back to the client.
     */
    private Maybe<Completable> dispatchMultiplexCacheRouted(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket server,
        KafkaFrame request,
        ApiKeys apiKey,
        String groupId,
        ClusterRequestSender sender
    ) {
        RequestHeader header = request.requestHeader();
        switch (apiKey) {
            case HEARTBEAT: {
                HeartbeatRequest body = request.requestBody();
                // A false result is filtered to empty, which sends the request back to the
                // cache-routed forwarder.
                return hasMembership(groupId, body.data().memberId())
                    .filter(Boolean::booleanValue)
                    .map(member ->
                        multiplex
                            .heartbeat()
                            .handle(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, header, data))
                    );
            }
            case SYNC_GROUP: {
                SyncGroupRequest body = request.requestBody();
                return hasMembership(groupId, body.data().memberId())
                    .filter(Boolean::booleanValue)
                    .map(member ->
                        multiplex
                            .syncGroup()
                            .handle(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, header, data))
                    );
            }
            case LEAVE_GROUP: {
                LeaveGroupRequest body = request.requestBody();
                return anyLeavingMemberHasMembership(groupId, body)
                    .filter(Boolean::booleanValue)
                    .map(member ->
                        multiplex
                            .leaveGroup()
                            .handle(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, header, data))
                    );
            }
            default: {
                return Maybe.empty();
            }
        }
    }

    /**
     * A null or empty memberId answers false without querying the store. Otherwise, membership
     * means an entry exists for this apiId, group and member.
     */
    private Single<Boolean> hasMembership(String groupId, String memberId) {
        if (memberId == null || memberId.isEmpty()) {
            return Single.just(false);
        }
        return multiplex
            .store()
            .rxGet(multiplex.apiId(), groupId, memberId)
            .isEmpty()
            .map(absent -> !absent);
    }

    /**
     * The store is queried once per listed member and once for the legacy field. The lookups run
     * one at a time in list order, and the result is true as soon as one member has an entry. The
     * list is never empty, because the legacy entry is always appended.
     */
    private Single<Boolean> anyLeavingMemberHasMembership(String groupId, LeaveGroupRequest request) {
        LeaveGroupRequestData data = request.data();
        List<String> memberIds = new ArrayList<>();
        if (data.members() != null) {
            for (LeaveGroupRequestData.MemberIdentity m : data.members()) {
                memberIds.add(m.memberId());
            }
        }
        // This value may be null or empty when the members list is used. hasMembership answers
        // false for it in that case.
        memberIds.add(data.memberId()); // legacy single-member field
        return Flowable.fromIterable(memberIds)
            .concatMapSingle(memberId -> hasMembership(groupId, memberId))
            .any(Boolean::booleanValue);
    }

    private boolean topicsSpanMultipleClusters(Set<String> topics) {
        // True as soon as the indexed topics resolve to at least two distinct clusters.
        java.util.Set<Integer> clusters = new HashSet<>();
        for (String name : topics) {
            OptionalInt c = topicIndex.getClusterIndex(Topic.byName(name));
            if (c.isPresent()) {
                clusters.add(c.getAsInt());
                if (clusters.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This returns null for any apiKey other than these three, and the caller forwards such
     * requests.
     */
    private static String extractGroupId(ApiKeys apiKey, KafkaFrame request) {
        return switch (apiKey) {
            case HEARTBEAT -> {
                HeartbeatRequest body = request.requestBody();
                yield body.data().groupId();
            }
            case SYNC_GROUP -> {
                SyncGroupRequest body = request.requestBody();
                yield body.data().groupId();
            }
            case LEAVE_GROUP -> {
                LeaveGroupRequest body = request.requestBody();
                yield body.data().groupId();
            }
            default -> null;
        };
    }

    // ── Rejection helpers ──────────────────────────────────────────

    private Completable writeNotCoordinator(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket server,
        String groupId,
        int clientCluster,
        int actualCluster
    ) {
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        connCtx
            .withLogger(log)
            .debug(
                "Group '{}' lives on cluster {} but the client is connected to cluster {}; replying NOT_COORDINATOR to force a re-route",
                groupId,
                actualCluster,
                clientCluster
            );
        // The error response is built from the current request's apiKey, so the same helper serves
        // both join/heartbeat and keepalive requests.
        return writeSyntheticErrorResponse(execCtx, server, Errors.NOT_COORDINATOR, "group '" + groupId + "' lives on a different backend cluster");
    }

    private Completable writeReservedGroupIdRefusal(KafkaExecutionContextInternal execCtx, KafkaServerSocket server, String groupId) {
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        connCtx
            .withLogger(log)
            .warn("Refusing group '{}' — the '{}<N>' suffix is reserved for gateway multiplex internals", groupId, "__shadow-c");
        return writeSyntheticErrorResponse(
            execCtx,
            server,
            Errors.INVALID_GROUP_ID,
            "group id '" + groupId + "' uses the reserved gateway suffix '__shadow-c<N>'"
        );
    }

    /**
     * Serializes a multiplex handler's response under the original request's correlation id
     * and writes it back via {@link RouterFrames#writeFrameViaCorrelation}.
     */
    private static Completable writeMultiplexResponse(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket server,
        RequestHeader requestHeader,
        Message responseData
    ) {
        // The correlation id is copied from the request so the client can match the reply. The
        // header version follows the apiKey and request version, since Kafka's flexible versions
        // use a different response header layout.
        var responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        // Serialization uses the request's apiVersion, so the body layout matches the version the
        // client sent.
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(
                    responseHeader.data(),
                    responseHeader.headerVersion(),
                    responseData,
                    requestHeader.apiVersion()
                )
            )
        );
        return RouterFrames.writeFrameViaCorrelation(execCtx, server, requestHeader, frame);
    }

    /**
     * Builds a gateway-minted error response (e.g. NOT_COORDINATOR, INVALID_GROUP_ID) matching
     * the current request's apiKey and writes it back via {@link RouterFrames#writeFrameViaCorrelation}.
     */
    private Completable writeSyntheticErrorResponse(KafkaExecutionContextInternal execCtx, KafkaServerSocket server, Errors error, String message) {
        // Only the five group apiKeys below can be answered. Any other key throws
        // IllegalStateException when the switch is evaluated, before anything is written.
        KafkaFrame request = execCtx.request().frame();
        RequestHeader header = request.requestHeader();
        AbstractResponse body =
            switch (header.apiKey()) {
                case HEARTBEAT -> new HeartbeatResponse(
                    new HeartbeatResponseData().setErrorCode(error.code()).setThrottleTimeMs(0)
                );
                // The assignment is an empty array rather than null, so the field has a value when
                // serialized.
                case SYNC_GROUP -> new SyncGroupResponse(
                    new SyncGroupResponseData()
                        .setErrorCode(error.code())
                        .setAssignment(new byte[0])
                        .setThrottleTimeMs(0)
                );
                case LEAVE_GROUP -> new LeaveGroupResponse(
                    new LeaveGroupResponseData()
                        .setErrorCode(error.code())
                        .setMembers(Collections.emptyList())
                        .setThrottleTimeMs(0)
                );
                // Placeholder values are used here: generation -1 and empty protocol, leader and
                // member ids. The response is built for the request's apiVersion.
                case JOIN_GROUP -> new JoinGroupResponse(
                    new JoinGroupResponseData()
                        .setErrorCode(error.code())
                        .setGenerationId(JoinGroupRequest.UNKNOWN_GENERATION_ID)
                        .setProtocolName("")
                        .setLeader("")
                        .setMemberId("")
                        .setMembers(Collections.emptyList())
                        .setThrottleTimeMs(0),
                    header.apiVersion()
                );
                // Only this response carries the message text. The other response types drop it
                // and return just the error code.
                case CONSUMER_GROUP_HEARTBEAT -> new ConsumerGroupHeartbeatResponse(
                    new ConsumerGroupHeartbeatResponseData()
                        .setErrorCode(error.code())
                        .setErrorMessage(message)
                        .setThrottleTimeMs(0)
                );
                default -> throw new IllegalStateException("Unexpected synthetic-response apiKey: " + header.apiKey());
            };
        var responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(header.correlationId()),
            header.apiKey().responseHeaderVersion(header.apiVersion())
        );
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(responseHeader.data(), responseHeader.headerVersion(), body.data(), header.apiVersion())
            )
        );
        return RouterFrames.writeFrameViaCorrelation(execCtx, server, header, frame);
    }
}
