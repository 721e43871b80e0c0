/*
 * Decides how each OFFSET_COMMIT or OFFSET_FETCH request on a connection bound to a cluster index
 * is handled: forwarded unchanged to the client socket, fanned out through the multiplex offset
 * handlers, or answered with a synthetic error frame. handle first refuses reserved group ids. It
 * then fans out when the request's topics map to more than one cluster in the topic index, or when
 * a fetch-all group has clusters recorded in the multiplex store. Otherwise forwardCacheRouted
 * picks a target cluster from the group cache or from a topic hint, caches it, and either forwards
 * or replies NOT_COORDINATOR. Synthetic and multiplexed replies are serialized with the request's
 * correlation id and written through RouterFrames.
 */
package com.mineza.reactor.nativekafka.virtualcluster.routing;

import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetCommitResponse;
import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.OffsetFetchResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;
import org.slf4j.Logger;

/**
 * Routes OFFSET_COMMIT and OFFSET_FETCH requests by group id
 */
public class OffsetCommitFetchRouter {

    /**
     * Used through the connection context's logger for the NOT_COORDINATOR debug line and the
     * reserved group warning.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(OffsetCommitFetchRouter.class);

    /**
     * Per-group cluster cache, read in forwardCacheRouted and written there when a target is
     * chosen for an uncached group.
     */
    private final GroupClusterRouter groupClusterRouter;
    /**
     * Maps topic names to cluster indexes; topics it does not know are skipped by both the span
     * check and the topic hint.
     */
    private final TopicClusterIndexService topicIndex;
    /**
     * Supplies the offset fan-out handlers, the membership lookup, the cluster store and the api
     * id used as the key for all of them.
     */
    private final MultiplexHandlers multiplex;

    public OffsetCommitFetchRouter(
        final GroupClusterRouter groupClusterRouter,
        final TopicClusterIndexService topicIndex,
        final MultiplexHandlers multiplex
    ) {
        // Each collaborator is required, and a null fails construction with a NullPointerException
        // naming it.
        this.groupClusterRouter = Objects.requireNonNull(groupClusterRouter, "groupClusterRouter");
        this.topicIndex = Objects.requireNonNull(topicIndex, "topicIndex");
        this.multiplex = Objects.requireNonNull(multiplex, "multiplex");
    }

    /**
     * @return {@link Completable} completing after the request was forwarded, or after the
     * response chosen by the multiplex path or the cache-routed path was written.
     */
    public Completable handle(
        final KafkaExecutionContextInternal execCtx,
        final KafkaClientSocket client,
        final KafkaServerSocket server,
        final ClusterRequestSender sender
    ) {
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        // Without this attribute the connection has no cluster index to route against, so the
        // request is passed through untouched.
        final Integer clientCluster = (Integer) connCtx.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
        if (clientCluster == null) {
            return client.write(execCtx);
        }

        final KafkaFrame request = execCtx.request().frame();
        final ApiKeys apiKey = execCtx.apiKey();

        // refuse reserved group ids
        if (apiKey == ApiKeys.OFFSET_FETCH) {
            final OffsetFetchRequest body = (OffsetFetchRequest) request.requestBody();
            final OffsetFetchRequestData data = body.data();
            // Groups form of OFFSET_FETCH: this branch always returns, so the single-group cache
            // routing below is never used for it. A null or empty groups list falls through to the
            // legacy groupId path.
            if (data.groups() != null && !data.groups().isEmpty()) {
                for (final var g : data.groups()) {
                    // A single reserved id refuses the whole request, and the error response built
                    // later covers every group in it.
                    if (ShadowNamer.isReservedGroupId(g.groupId())) {
                        return writeReservedGroupIdRefusal(execCtx, server, g.groupId());
                    }
                }
                // multi-group fetch: multiplexed only when needed, otherwise forwarded as is
                return offsetFetchNeedsMultiplex(data).flatMapCompletable(needsMultiplex -> {
                    if (!needsMultiplex) {
                        return client.write(execCtx);
                    }
                    // The merged fetch result is written back under the original request header,
                    // so the client sees one response for its correlation id.
                    return multiplex.offset()
                            .fetch(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(d -> writeMultiplexResponse(execCtx, server, request.requestHeader(), d));
                });
            }
        }

        // Returns null for the groups form with an empty legacy id and for any other api key, and
        // those requests are forwarded unchanged.
        final String groupId = extractGroupId(apiKey, request);
        if (groupId == null) {
            return client.write(execCtx);
        }
        // Same refusal as in the groups branch, applied to the legacy single group id and to
        // commit group ids.
        if (ShadowNamer.isReservedGroupId(groupId)) {
            return writeReservedGroupIdRefusal(execCtx, server, groupId);
        }

        // requests spanning several clusters are multiplexed; an empty Maybe means
        // the request falls through to cache routing.
        final Maybe<Completable> offsetReq = dispatchMultiplex(execCtx, server, request, apiKey, groupId, sender);

        // otherwise route by the cached group cluster, else by a topic hint
        return offsetReq.defaultIfEmpty(
                Completable.defer(() -> forwardCacheRouted(
                    execCtx,
                    client,
                    server,
                    request, apiKey, groupId, clientCluster)))
                .flatMapCompletable(v -> v);
    }

    /**
     * Forwards the request when the group's cluster is the client's cluster (or unknown),
     * otherwise replies NOT_COORDINATOR.
     */
    private Completable forwardCacheRouted(
        final KafkaExecutionContextInternal execCtx,
        final KafkaClientSocket client,
        final KafkaServerSocket server,
        final KafkaFrame request,
        final ApiKeys apiKey,
        final String groupId,
        final int clientCluster
    ) {
        // Wrapping the cached value in Optional turns an empty cache lookup into Optional.empty,
        // so the lambda below runs in both cases instead of completing without a write.
        return groupClusterRouter.getCachedCluster(groupId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMapCompletable(cached -> {
                // A cached cluster always wins over the topic hint. The hint is only consulted for
                // groups that have not been routed yet.
                final OptionalInt target = cached.isPresent()
                    ? OptionalInt.of(cached.get())
                    : topicHintForOffsetRpc(apiKey, request);
                // No cached cluster and no topic known to the index: the request goes to the
                // client's own cluster and nothing is cached.
                if (target.isEmpty()) {
                    return client.write(execCtx);
                }
                // Example: group g uncached, commit topic t1 indexed on cluster 2, client on
                // cluster 0: cluster 2 is cached, then NOT_COORDINATOR is written. A later request
                // for g arriving on cluster 2 finds 2 cached and is forwarded.
                final int targetCluster = target.getAsInt();
                // remember the chosen cluster when it was not cached yet
                final Completable remembered = cached.isEmpty()
                    ? groupClusterRouter.cacheCluster(groupId, targetCluster)
                    : Completable.complete();
                // Deferring makes the write start only after the cache write completes; if caching
                // fails, the error propagates and neither reply is written.
                return remembered.andThen(Completable.defer(() -> targetCluster != clientCluster
                    ? writeNotCoordinator(execCtx, server, groupId, clientCluster, targetCluster)
                    : client.write(execCtx)));
            });
    }

    /**
     * Emits a {@link Completable} writing the multiplexed response when the commit or fetch
     * must be fanned out to several clusters; empty otherwise.
     */
    private Maybe<Completable> dispatchMultiplex(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket server,
        final KafkaFrame request,
        final ApiKeys apiKey,
        final String groupId,
        final ClusterRequestSender sender
    ) {
        // Captured once so the multiplex response echoes this request's correlation id and
        // versions.
        final RequestHeader header = request.requestHeader();
        switch (apiKey) {
            case OFFSET_COMMIT -> {
                final OffsetCommitRequest body = (OffsetCommitRequest) request.requestBody();
                // Collected into a set, so a topic listed twice is looked up only once.
                final Set<String> topics = body.data()
                    .topics()
                    .stream()
                    .map(OffsetCommitRequestData.OffsetCommitRequestTopic::name)
                    .collect(Collectors.toSet());
                // All topics on one cluster, or none known: empty, so handle falls back to cache
                // routing.
                if (!topicsSpanMultipleClusters(topics)) {
                    return Maybe.empty();
                }
                final String commitMemberId = body.data().memberId();
                // A null or empty member id is treated as anonymous, and such commits are
                // multiplexed without a membership check.
                final boolean hasMemberId = commitMemberId != null && !commitMemberId.isEmpty();
                // a commit with an explicit member id is multiplexed only when that member is registered
                final Single<Boolean> member = hasMemberId
                    ? hasMembership(groupId, commitMemberId)
                    : Single.just(true);
                // When the member is not registered, filter leaves the Maybe empty and the commit
                // goes through forwardCacheRouted even though its topics span clusters.
                return member
                    .filter(Boolean::booleanValue)
                    .map(ok ->
                        multiplex
                            .offset()
                            .commit(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, header, data))
                    );
            }
            case OFFSET_FETCH -> {
                final OffsetFetchRequest body = (OffsetFetchRequest) request.requestBody();
                // Reached only for the legacy single-group fetch, because the groups form returns
                // earlier in handle.
                return offsetFetchNeedsMultiplex(body.data())
                    .filter(Boolean::booleanValue)
                    .map(needed ->
                        multiplex
                            .offset()
                            .fetch(execCtx, body, multiplex.apiId(), sender)
                            .flatMapCompletable(data -> writeMultiplexResponse(execCtx, server, header, data))
                    );
            }
            // Not reached from handle, since extractGroupId returns null for other api keys and
            // those requests are forwarded first.
            default -> {
                return Maybe.empty();
            }
        }
    }

    /**
     * @return true when the fetch touches topics on several clusters, or fetches all
     * offsets of a multiplexed group.
     */
    private Single<Boolean> offsetFetchNeedsMultiplex(final OffsetFetchRequestData data) {
        // A null set means at least one group fetches all offsets, so no topic list exists to
        // check against the index.
        final Set<String> topics = collectOffsetFetchTopics(data);
        // With explicit topics, the decision rests only on the topic index; the multiplex store is
        // not consulted.
        if (topics != null) {
            return Single.just(topicsSpanMultipleClusters(topics));
        }
        // Only reached when some group fetches all. Groups that list topics are skipped, groups
        // are checked one after another, and any completes with true on the first multiplexed
        // group.
        if (data.groups() != null && !data.groups().isEmpty()) {
            return Flowable.fromIterable(data.groups())
                .filter(g -> g.topics() == null) // null = fetch all
                .concatMapSingle(g -> isMultiplexedGroup(g.groupId()))
                .any(Boolean::booleanValue);
        }
        // Single group ("all partitions")
        return data.topics() == null ? isMultiplexedGroup(data.groupId()) : Single.just(false);
    }

    /**
     * Topic names the request carries, or null when a group fetches all topics.
     */
    private static Set<String> collectOffsetFetchTopics(final OffsetFetchRequestData data) {
        // Example: group A with t1 and t2 plus group B with t2 gives {t1, t2}. If B had null
        // topics, the result would be null regardless of A.
        if (data.groups() != null && !data.groups().isEmpty()) {
            final Set<String> topics = new HashSet<>();
            for (final var group : data.groups()) {
                if (group.topics() == null) {
                    // Returning here discards topics gathered from earlier groups.
                    return null; // fetch-all group: no topic list to shard on
                }
                for (final var t : group.topics()) {
                    topics.add(t.name());
                }
            }
            return topics;
        }
        // Legacy single-group form: null topics requests every partition of the group.
        if (data.topics() == null) {
            return null; // fetch-all single group
        }
        return data
            .topics()
            .stream()
            .map(OffsetFetchRequestData.OffsetFetchRequestTopic::name)
            .collect(Collectors.toSet());
    }

    /** True when the known topics land on >1 distinct cluster. */
    private boolean topicsSpanMultipleClusters(final Set<String> topics) {
        // Example: t1 on cluster 0, t2 unknown, t3 on cluster 1 gives true once t3 is seen. If
        // every topic is unknown or all map to one cluster, the result is false.
        final Set<Integer> clusters = new HashSet<>();
        for (final String name : topics) {
            final OptionalInt c = topicIndex.getClusterIndex(Topic.byName(name));
            if (c.isPresent()) {
                clusters.add(c.getAsInt());
                // Stops at the second distinct cluster; later topics are not looked up.
                if (clusters.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the group has any clusters recorded in {@link MultiplexHandlers#store()}. */
    private Single<Boolean> isMultiplexedGroup(final String groupId) {
        // A missing or empty group id is never treated as multiplexed, and no store lookup
        // happens.
        if (groupId == null || groupId.isEmpty()) {
            return Single.just(false);
        }
        // The group counts as multiplexed when the store emits any clusters for it under this api
        // id.
        return multiplex.store().rxClustersFor(multiplex.apiId(), groupId).isEmpty().map(absent -> !absent);
    }

    /** True when this consumer was registered on some cluster. */
    private Single<Boolean> hasMembership(final String groupId, final String memberId) {
        // dispatchMultiplex only calls this with a non-empty member id, so this guard only matters
        // for other callers.
        if (memberId == null || memberId.isEmpty()) {
            return Single.just(false);
        }
        // Membership is keyed by api id, group and member; an empty lookup means the member is not
        // registered.
        return multiplex
            .offset()
            .membership(multiplex.apiId(), groupId, memberId)
            .isEmpty()
            .map(absent -> !absent);
    }

    /**
     * Legacy group id of the request, or null when there is none to route by.
     */
    private static String extractGroupId(final ApiKeys apiKey, final KafkaFrame request) {
        return switch (apiKey) {
            case OFFSET_COMMIT -> ((OffsetCommitRequest) request.requestBody()).data().groupId();
            case OFFSET_FETCH -> {
                final OffsetFetchRequestData data = ((OffsetFetchRequest) request.requestBody()).data();
                final String legacy = data.groupId();
                // An empty legacy id counts as absent, the same as null, and sends the request
                // down the forward path.
                yield legacy != null && !legacy.isEmpty() ? legacy : null; // null => groups form
            }
            default -> null;
        };
    }

    /**
     * Pick a topic the offset RPC touches that we know the cluster index for.
     * Returns empty when none is found.
     */
    private OptionalInt topicHintForOffsetRpc(final ApiKeys apiKey, final KafkaFrame request) {
        // Takes the first topic in request order that the index knows; for a commit spanning
        // clusters without a registered member, later topics do not influence the target.
        if (apiKey == ApiKeys.OFFSET_COMMIT) {
            final OffsetCommitRequestData data = ((OffsetCommitRequest) request.requestBody()).data();
            for (final var t : data.topics()) {
                final OptionalInt c = topicIndex.getClusterIndex(Topic.byName(t.name()));
                if (c.isPresent()) {
                    return c;
                }
            }
        } else if (apiKey == ApiKeys.OFFSET_FETCH) {
            final OffsetFetchRequestData data = ((OffsetFetchRequest) request.requestBody()).data();
            // A fetch-all request (null topics) gives no hint, so an uncached group is then
            // forwarded to the client's cluster.
            if (data.topics() != null) {
                for (final var t : data.topics()) {
                    final OptionalInt c = topicIndex.getClusterIndex(Topic.byName(t.name()));
                    if (c.isPresent()) {
                        return c;
                    }
                }
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Write a synthetic response whose error codes are {@code NOT_COORDINATOR},
     * so that the client looks up the coordinator again.
     */
    private Completable writeNotCoordinator(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket server,
        final String groupId,
        final int clientCluster,
        final int actualCluster
    ) {
        // Logged at debug only, since this reply is an expected part of re-routing.
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        connCtx
            .withLogger(log)
            .debug(
                "Group '{}' lives on cluster {} but the client is connected to cluster {}; replying NOT_COORDINATOR to force a re-route",
                groupId,
                actualCluster,
                clientCluster
            );
        // Uses the same response shape as the reserved-id refusal, but with NOT_COORDINATOR as the
        // error code.
        return writeSyntheticOffsetError(execCtx, server, Errors.NOT_COORDINATOR);
    }

    private Completable writeReservedGroupIdRefusal(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket server,
        final String groupId
    ) {
        // Logged as a warning because the client chose a group id it cannot use.
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) execCtx.connectionContext();
        connCtx
            .withLogger(log)
            .warn(
                "Refusing group '{}' — the '{}<N>' suffix is reserved for gateway multiplex internals",
                groupId,
                "__shadow-c"
            );
        // INVALID_GROUP_ID is written in place of forwarding, so the reserved group never reaches
        // a cluster.
        return writeSyntheticOffsetError(execCtx, server, Errors.INVALID_GROUP_ID);
    }

    /**
     * Write a minimal error response for the current request: per-partition error
     * codes (OFFSET_COMMIT) or top-level and per-partition error codes (OFFSET_FETCH).
     */
    private static Completable writeSyntheticOffsetError(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket server,
        final Errors error
    ) {
        // Reads the frame from the execution context rather than taking it as a parameter, so it
        // always answers the request being handled.
        final KafkaFrame request = execCtx.request().frame();
        final RequestHeader header = request.requestHeader();
        // Every caller is reached only for OFFSET_COMMIT or OFFSET_FETCH, so the exception marks a
        // request that should not have been routed here.
        final AbstractResponse response = switch (header.apiKey()) {
            case OFFSET_COMMIT -> buildOffsetCommitErrorResponse(request, error);
            case OFFSET_FETCH -> buildOffsetFetchErrorResponse(request, error, header.apiVersion());
            default -> throw new IllegalStateException("OffsetCommitFetchRouter saw unexpected apiKey: " + header.apiKey());
        };
        // The response header version follows the request's api version, and the copied
        // correlation id lets the client pair the reply with its request.
        final ResponseHeader responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(header.correlationId()),
            header.apiKey().responseHeaderVersion(header.apiVersion())
        );
        // The body is serialized at the request's api version, so the client decodes it with the
        // schema it used.
        final KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(
                    responseHeader.data(),
                    responseHeader.headerVersion(),
                    response.data(),
                    header.apiVersion()
                )
            )
        );
        // Written through the correlation-aware path, the same one used by writeMultiplexResponse.
        return RouterFrames.writeFrameViaCorrelation(execCtx, server, header, frame);
    }

    /**
     * Mirrors every topic and partition of the commit request with the same error code, keeping
     * request order, so the client can attribute the error to each partition.
     */
    private static OffsetCommitResponse buildOffsetCommitErrorResponse(final KafkaFrame request, final Errors error) {
        final OffsetCommitRequestData reqData = ((OffsetCommitRequest) request.requestBody()).data();
        final List<OffsetCommitResponseData.OffsetCommitResponseTopic> topics = new ArrayList<>();
        for (final var t : reqData.topics()) {
            final List<OffsetCommitResponseData.OffsetCommitResponsePartition> partitions = new ArrayList<>();
            for (final var p : t.partitions()) {
                partitions.add(
                    new OffsetCommitResponseData.OffsetCommitResponsePartition()
                        .setPartitionIndex(p.partitionIndex())
                        .setErrorCode(error.code())
                );
            }
            topics.add(new OffsetCommitResponseData.OffsetCommitResponseTopic().setName(t.name()).setPartitions(partitions));
        }
        // Throttle time is zero because no broker was asked.
        return new OffsetCommitResponse(new OffsetCommitResponseData().setTopics(topics).setThrottleTimeMs(0));
    }

    /**
     * Fills both the legacy topic list and the per-group list, so either request form gets errors
     * where it expects them.
     */
    private static OffsetFetchResponse buildOffsetFetchErrorResponse(
        final KafkaFrame request,
        final Errors error,
        final short apiVersion
    ) {
        final OffsetFetchRequestData reqData = ((OffsetFetchRequest) request.requestBody()).data();
        final List<OffsetFetchResponseData.OffsetFetchResponseTopic> topics = new ArrayList<>();
        // A legacy fetch-all request has null topics, giving an empty topic list that carries only
        // the top-level error code.
        if (reqData.topics() != null) {
            for (final var t : reqData.topics()) {
                final List<OffsetFetchResponseData.OffsetFetchResponsePartition> partitions = new ArrayList<>();
                // Each requested partition gets INVALID_OFFSET with the error, so no committed
                // offset is reported.
                for (final Integer partitionIndex : t.partitionIndexes()) {
                    partitions.add(
                        new OffsetFetchResponseData.OffsetFetchResponsePartition()
                            .setPartitionIndex(partitionIndex)
                            .setCommittedOffset(OffsetFetchResponse.INVALID_OFFSET)
                            .setErrorCode(error.code())
                    );
                }
                topics.add(new OffsetFetchResponseData.OffsetFetchResponseTopic().setName(t.name()).setPartitions(partitions));
            }
        }
        // The top-level error code is set in every case, including for the groups form.
        final OffsetFetchResponseData respData =
            new OffsetFetchResponseData().setErrorCode(error.code()).setTopics(topics).setThrottleTimeMs(0);
        // Each group gets its own error code. A fetch-all group (null topics) gets an empty topic
        // list.
        if (reqData.groups() != null && !reqData.groups().isEmpty()) {
            final List<OffsetFetchResponseData.OffsetFetchResponseGroup> groups = new ArrayList<>();
            for (final var g : reqData.groups()) {
                final List<OffsetFetchResponseData.OffsetFetchResponseTopics> groupTopics = new ArrayList<>();
                if (g.topics() != null) {
                    for (final var t : g.topics()) {
                        final List<OffsetFetchResponseData.OffsetFetchResponsePartitions> partitions = new ArrayList<>();
                        for (final Integer partitionIndex : t.partitionIndexes()) {
                            partitions.add(
                                new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                                    .setPartitionIndex(partitionIndex)
                                    .setCommittedOffset(OffsetFetchResponse.INVALID_OFFSET)
                                    .setErrorCode(error.code())
                            );
                        }
                        groupTopics.add(new OffsetFetchResponseData.OffsetFetchResponseTopics().setName(t.name()).setPartitions(partitions));
                    }
                }
                groups.add(
                    new OffsetFetchResponseData.OffsetFetchResponseGroup()
                        .setGroupId(g.groupId())
                        .setErrorCode(error.code())
                        .setTopics(groupTopics)
                );
            }
            respData.setGroups(groups);
        }
        // Built for the request's api version, the same version used for serialization.
        return new OffsetFetchResponse(respData, apiVersion);
    }

    /**
     * Frames an already merged multiplex message the same way writeSyntheticOffsetError frames its
     * error response.
     */
    private static Completable writeMultiplexResponse(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket server,
        final RequestHeader requestHeader,
        final Message responseData
    ) {
        final ResponseHeader responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        final KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(
                    responseHeader.data(),
                    responseHeader.headerVersion(),
                    responseData,
                    requestHeader.apiVersion()
                )
            )
        );
        // Uses the same correlation-aware write as the synthetic error path.
        return RouterFrames.writeFrameViaCorrelation(execCtx, server, requestHeader, frame);
    }
}
