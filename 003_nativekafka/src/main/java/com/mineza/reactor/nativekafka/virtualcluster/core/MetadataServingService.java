package com.mineza.reactor.nativekafka.virtualcluster.core;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.rewrite.MetadataResponseFrameRewriter;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.TriFunction;
import com.mineza.reactor.nativekafka.virtualcluster.CooldownGate;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendRequestForwarder;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.api.configuration.Configuration;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import lombok.CustomLog;

import org.apache.kafka.common.message.DescribeClusterResponseData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeClusterResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;

/**
 * Serves client {@code METADATA}/{@code DESCRIBE_CLUSTER} requests from the cached merged metadata
 * rather than fetching upstream on every request, writes the response back to the client, and
 * triggers a background refresh when the cache is flagged dirty.
 */
@CustomLog
public class MetadataServingService {

    /**
     * Minimum interval between forced upstream refreshes of a leaderless or aged snapshot.
     */
    public static final Duration STALE_REFRESH_FLOOR = Duration.ofSeconds(1);

    /**
     * Maximum age of the served metadata snapshot before a client request forces an
     * upstream refresh (still limited by {@link #STALE_REFRESH_FLOOR}).
     */
    public static final Duration SNAPSHOT_MAX_AGE = Duration.ofMinutes(5);

    private final MetadataCacheService metadataCacheService;
    private final List<ManagedEndpoint> clusterEndpoints;
    private final Vertx vertx;
    private final Configuration configuration;
    private final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> virtualBrokerResolver;
    private final CooldownGate staleRefreshGate;
    private final LongSupplier nanoClock;

    /**
     * The merged snapshot currently being aged and the nano timestamp at which it was
     * first observed. A refresh swaps the reference to a new snapshot, which restarts
     * the clock on the next request.
     */
    private volatile MetadataResponse agedSnapshot;
    private volatile long agedSinceNanos;

    public MetadataServingService(
        final MetadataCacheService metadataCacheService,
        final List<ManagedEndpoint> clusterEndpoints,
        final Vertx vertx,
        final Configuration configuration,
        final TriFunction<
            BrokerAddress,
            Integer,
            KafkaConnectionContextInternal,
            BrokerMapping
        > virtualBrokerResolver
    ) {
        this(
            metadataCacheService,
            clusterEndpoints,
            vertx,
            configuration,
            virtualBrokerResolver,
            System::nanoTime
        );
    }

    // Package-private: takes an injectable nano clock.
    MetadataServingService(
        final MetadataCacheService metadataCacheService,
        final List<ManagedEndpoint> clusterEndpoints,
        final Vertx vertx,
        final Configuration configuration,
        final TriFunction<
            BrokerAddress,
            Integer,
            KafkaConnectionContextInternal,
            BrokerMapping
        > virtualBrokerResolver,
        final LongSupplier nanoClock
    ) {
        this.metadataCacheService = metadataCacheService;
        this.clusterEndpoints = clusterEndpoints;
        this.vertx = vertx;
        this.configuration = configuration;
        this.virtualBrokerResolver = virtualBrokerResolver;
        // One gate per service instance, shared by every request it serves. It is driven by the
        // same clock as the age tracking, so an injected clock controls both.
        this.staleRefreshGate = new CooldownGate(STALE_REFRESH_FLOOR, nanoClock);
        this.nanoClock = nanoClock;
    }

    /**
     * Serves a client {@code METADATA} request from the cached merged metadata:
     * <ul>
     *   <li>no cache yet &rarr; wait for the merged metadata via
     *       {@link MetadataCacheService#getOrWaitMergedMetadata};</li>
     *   <li>cache dirty &rarr; trigger {@link MetadataCacheService#refreshInBackground}, then
     *       continue with the current snapshot;</li>
     *   <li>a requested topic is missing from the snapshot &rarr; when the request allows
     *       auto topic creation, forward the missing names upstream and refresh after a
     *       successful creation; otherwise refresh upstream;</li>
     *   <li>a requested topic has a partition without leader &rarr; refresh upstream
     *       (coordinated, or limited by {@link #STALE_REFRESH_FLOOR});</li>
     *   <li>snapshot older than {@link #SNAPSHOT_MAX_AGE} &rarr; refresh upstream, limited by
     *       {@link #STALE_REFRESH_FLOOR};</li>
     *   <li>otherwise &rarr; serve the cached snapshot.</li>
     * </ul>
     * Refresh failures fall back to the cached snapshot. The response is scoped to the
     * explicitly requested topics and written with the request's correlation id.
     */
    public Completable serveCachedMetadata(
        final KafkaExecutionContextInternal execCtx,
        final KafkaConnectionContextInternal connCtx,
        final KafkaFrame requestFrame,
        final KafkaServerSocket kafkaServerSocket,
        final ClusterRequestSender sender
    ) {
        final var requestHeader = requestFrame.requestHeader();

        // A null result means no merged snapshot exists yet.
        final var cached = metadataCacheService.getMergedMetadata();
        final Single<MetadataResponse> metadataSource;
        if (cached == null) {
            // No snapshot yet: wait for the first merged metadata.
            metadataSource = metadataCacheService.getOrWaitMergedMetadata(sender);
        } else {
            // The background refresh is not awaited. This request still decides and answers from
            // the current cached snapshot.
            if (metadataCacheService.isDirty()) {
                metadataCacheService.refreshInBackground(sender);
            }
            final var requested = inspectRequestedTopics(requestFrame, cached);
            if (requested.anyMissing()) {
                if (allowAutoTopicCreation(requestFrame)) {
                    // With more than one cluster, refresh the merged snapshot first; a failed
                    // refresh keeps the cached one.
                    final var refreshFirst = clusterEndpoints.size() > 1;
                    // With a single backend the cached snapshot is inspected as-is. With several,
                    // the refresh runs first, and a topic that the refreshed snapshot already
                    // contains is then not forwarded for creation.
                    final Single<MetadataResponse> current = refreshFirst
                        ? metadataCacheService
                              .refreshAfterMutation(sender)
                              .onErrorReturnItem(cached)
                        : Single.just(cached);
                    // Forwarding starts at backend index 0 and sends only the names still missing
                    // from the fresh snapshot. If the post-creation refresh fails, the auto-create
                    // response itself is served. If nothing was created, the pre-forward snapshot
                    // is kept. If every backend fails, the cached snapshot is served.
                    metadataSource = current
                        .flatMap(fresh ->
                            // Re-inspect against the freshest snapshot before auto-creating.
                            inspectRequestedTopics(requestFrame, fresh).anyMissing()
                                ? forwardForAutoCreate(
                                    execCtx,
                                    onlyNamesMissingFrom(requestFrame, fresh),
                                    0,
                                    sender
                                )
                                    .flatMap(autoCreated ->
                                        // Refresh again only when the broker created at least one topic.
                                        createdAny(autoCreated)
                                            ? metadataCacheService
                                                  .refreshAfterMutation(sender)
                                                  .onErrorReturnItem(autoCreated)
                                            : Single.just(fresh)
                                    )
                                : Single.just(fresh)
                        )
                        .onErrorReturnItem(cached);
                } else {
                    // Auto-creation disabled: refresh, keeping the cached snapshot on failure.
                    metadataSource = metadataCacheService
                        .refresh(sender)
                        .onErrorReturnItem(cached);
                }
            } else if (requested.anyLeaderless() && metadataCacheService.coordinatedRefresh()) {
                // Leaderless partitions: refresh shared with concurrent requests.
                metadataSource = metadataCacheService
                    .refreshForLeaderless(cached, sender)
                    .onErrorReturnItem(cached);
            } else if (requested.anyLeaderless() && mayForceStaleRefresh()) {
                // Otherwise a refresh limited by the stale-refresh floor.
                metadataSource = metadataCacheService.refresh(sender).onErrorReturnItem(cached);
            } else if (isOlderThanMaxAge(cached) && mayForceStaleRefresh()) {
                // On refresh failure the age count restarts, so the same snapshot has to age
                // again before the next forced refresh.
                metadataSource = metadataCacheService
                    .refresh(sender)
                    .doOnError(error -> restartAgeCount(cached))
                    .onErrorReturnItem(cached);
            } else {
                metadataSource = Single.just(cached);
            }
        }

        // Every source, including the cached fallback and the auto-create response, is scoped to
        // the requested names before writing.
        return metadataSource
            .map(metadata -> augmentForExplicitTopics(requestFrame, metadata))
            .flatMapCompletable(metadata ->
                writeCachedMetadata(execCtx, connCtx, requestHeader, kafkaServerSocket, metadata)
            );
    }

    /**
     * Serves a client {@code DESCRIBE_CLUSTER} request from the cached merged metadata:
     * <ul>
     *   <li>no cache yet &rarr; wait for the merged metadata via
     *       {@link MetadataCacheService#getOrWaitMergedMetadata};</li>
     *   <li>cache present (clean or dirty) &rarr; serve the cached response as-is.</li>
     * </ul>
     */
    public Completable serveCachedDescribeCluster(
        final KafkaExecutionContextInternal execCtx,
        final KafkaConnectionContextInternal connCtx,
        final KafkaFrame requestFrame,
        final KafkaServerSocket kafkaServerSocket
    ) {
        final var requestHeader = requestFrame.requestHeader();

        final var cached = metadataCacheService.getMergedMetadata();
        final Single<MetadataResponse> metadataSource;
        if (cached != null) {
            metadataSource = Single.just(cached);
        } else {
            // No snapshot yet: wait for the first merged metadata.
            metadataSource = metadataCacheService.getOrWaitMergedMetadata();
        }

        return metadataSource.flatMapCompletable(metadata ->
            writeCachedDescribeCluster(execCtx, connCtx, requestHeader, kafkaServerSocket, metadata)
        );
    }

    /**
     * Forwards the auto-create Metadata request to the backend at {@code clusterIndex}. A backend
     * delegating authentication to the broker (see {@link MetadataCacheService#isDelegateToBroker})
     * receives it through the client's {@code sender}, which replays the client's credentials;
     * other backends receive it through {@link BackendRequestForwarder}.
     *
     * <p>On a forward failure or timeout the next backend is tried; once every backend failed,
     * the last error is propagated.
     */
    private Single<MetadataResponse> forwardForAutoCreate(
        final KafkaExecutionContextInternal execCtx,
        final KafkaFrame requestFrame,
        final int clusterIndex,
        final ClusterRequestSender sender
    ) {
        // Ends the fallback recursion. With an empty endpoint list, the first call already fails.
        if (clusterIndex >= clusterEndpoints.size()) {
            return Single.error(new IllegalStateException("No backend available for auto-create Metadata forward"));
        }
        final var header = requestFrame.requestHeader();
        final var backend = clusterEndpoints.get(clusterIndex);
        final var forwarded = MetadataCacheService.isDelegateToBroker(backend)
            ? forwardWithClientCredentials(backend, clusterIndex, requestFrame, sender)
            : BackendRequestForwarder.forward(
                vertx,
                configuration,
                backend,
                requestFrame,
                VirtualClusterTimeouts.BACKEND_FORWARD
            );
        return forwarded
            .map(responseFrame -> (MetadataResponse) responseFrame.responseBody(header))
            .onErrorResumeNext(err -> {
                final var next = clusterIndex + 1;
                if (next < clusterEndpoints.size()) {
                    execCtx
                        .withLogger(log)
                        .warn(
                            "Auto-create Metadata forward to cluster {} unreachable ({}); falling back to cluster {}",
                            clusterIndex,
                            err.toString(),
                            next
                        );
                    return forwardForAutoCreate(execCtx, requestFrame, next, sender);
                }
                // Every backend failed: propagate the last error.
                execCtx
                    .withLogger(log)
                    .warn(
                        "Auto-create Metadata forward failed on every configured backend (last error from cluster {}: {})",
                        clusterIndex,
                        err.toString()
                    );
                return Single.error(err);
            });
    }

    /**
     * Subsets a Metadata request to the named entries absent from {@code snapshot}. The
     * rebuilt frame keeps the header and the remaining fields (notably {@code allowAutoTopicCreation})
     * via {@code duplicate()}, so a mixed request's known names are not forwarded and entries
     * without a name are dropped.
     */
    static KafkaFrame onlyNamesMissingFrom(final KafkaFrame requestFrame, final MetadataResponse snapshot) {
        final var body = (MetadataRequest) requestFrame.requestBody();
        final Set<String> known = new HashSet<>();
        snapshot.topicMetadata().forEach(topic -> known.add(topic.topic()));
        final var missing = body
            .data()
            .topics()
            .stream()
            .filter(topic -> topic.name() != null && !known.contains(topic.name()))
            .toList();
        // missing never holds null names, so the sizes match only when every entry is named and
        // absent. In that case the original frame is reused without re-serialization.
        if (missing.size() == body.data().topics().size()) {
            // Every entry is missing: reuse the frame.
            return requestFrame;
        }
        final var header = requestFrame.requestHeader();
        // duplicate() leaves the client's request data untouched; augmentForExplicitTopics later
        // reads it to scope the answer to every requested name.
        final var data = body.data().duplicate().setTopics(new ArrayList<>(missing));
        // Serialized with the client's own header, so the forwarded request keeps its correlation
        // id and API version.
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), data, header.apiVersion()))
        );
    }

    /** True iff the broker registered at least one topic of the auto-create response. */
    static boolean createdAny(final MetadataResponse response) {
        // A per-topic error other than NONE means that topic was not created. One success is
        // enough to warrant a refresh.
        return response.topicMetadata().stream().anyMatch(topic -> topic.error() == Errors.NONE);
    }

    /**
     * Sends the request through the client's {@code sender}, which replays the client's
     * credentials, bounded by {@link VirtualClusterTimeouts#BACKEND_FORWARD}. Fails when no
     * sender able to replay client credentials is available.
     */
    private static Single<KafkaFrame> forwardWithClientCredentials(
        final ManagedEndpoint backend,
        final int clusterIndex,
        final KafkaFrame requestFrame,
        final ClusterRequestSender sender
    ) {
        // Deferred so the sender check runs at subscription, turning a missing sender into an
        // error signal rather than a thrown exception.
        return Single.defer(() -> {
            if (sender != null && sender.replaysClientCredentials()) {
                return sender
                    .send(clusterIndex, requestFrame)
                    .timeout(VirtualClusterTimeouts.BACKEND_FORWARD.toMillis(), TimeUnit.MILLISECONDS);
            }
            return Single.error(
                new IllegalStateException(
                    "Backend '" +
                    backend.endpointName() +
                    "' delegates authentication to the broker: no client credentials to forward with"
                )
            );
        });
    }

    /** Whether the client's Metadata request allows auto topic creation. */
    private static boolean allowAutoTopicCreation(final KafkaFrame requestFrame) {
        final var body = (MetadataRequest) requestFrame.requestBody();
        return body.data().allowAutoTopicCreation();
    }

    /**
     * Classifies the client's named topics against the cached snapshot: {@code anyMissing} is true
     * when at least one requested name has no entry, {@code anyLeaderless} when a requested topic
     * has a partition without leader. All-topics and empty requests have nothing to check.
     */
    private static RequestedTopics inspectRequestedTopics(final KafkaFrame requestFrame, final MetadataResponse cached) {
        final var body = (MetadataRequest) requestFrame.requestBody();
        if (body.isAllTopics()) {
            return RequestedTopics.NOTHING_TO_CHECK;
        }
        final var requestedNames = body.topics();
        if (requestedNames == null || requestedNames.isEmpty()) {
            return RequestedTopics.NOTHING_TO_CHECK;
        }
        // Duplicate requested names collapse here, and each cached entry's membership test stays
        // constant-time.
        final Set<String> requested = new HashSet<>(requestedNames);
        final Set<String> found = new HashSet<>();
        boolean leaderless = false;
        for (final var topicMetadata : cached.topicMetadata()) {
            if (!requested.contains(topicMetadata.topic())) {
                continue;
            }
            // Mark as found regardless of content: a topic with an entry (even zero partitions)
            // is not missing.
            found.add(topicMetadata.topic());
            for (final var partition : topicMetadata.partitionMetadata()) {
                // A partition without a leader has an empty leaderId. The break only leaves this
                // topic's partition loop, so later topics are still marked found for the missing
                // check.
                if (partition.leaderId.isEmpty()) {
                    leaderless = true;
                    break;
                }
            }
        }
        // Walks the original list rather than the set: null names are ignored, and duplicate names
        // change nothing because found is a set.
        final var missing = requestedNames.stream().anyMatch(name -> name != null && !found.contains(name));
        return new RequestedTopics(missing, leaderless);
    }

    /**
     * Outcome of {@link #inspectRequestedTopics}. {@code anyMissing} drives the unknown-topic
     * forward/refresh decision; {@code anyLeaderless} flags a cached entry without a leader so the
     * caller refreshes upstream.
     */
    private record RequestedTopics(boolean anyMissing, boolean anyLeaderless) {
        static final RequestedTopics NOTHING_TO_CHECK = new RequestedTopics(false, false);
    }

    /**
     * Returns {@code true} when the same snapshot has been served for longer than
     * {@link #SNAPSHOT_MAX_AGE}; a different snapshot restarts the age count.
     */
    private boolean isOlderThanMaxAge(final MetadataResponse cached) {
        final long now = nanoClock.getAsLong();
        // A new snapshot resets the age count.
        if (cached != agedSnapshot) {
            agedSnapshot = cached;
            agedSinceNanos = now;
            return false;
        }
        // Compares a difference of two nano readings rather than two absolute times, which stays
        // correct across System.nanoTime wrap-around. An age of exactly 5 minutes (300_000_000_000
        // ns) is not yet older.
        return now - agedSinceNanos > SNAPSHOT_MAX_AGE.toNanos();
    }

    /**
     * Restarts the age count of {@code snapshot} at {@code nanoClock.getAsLong()} so that it does
     * not immediately re-trigger {@link #isOlderThanMaxAge} after a failed forced refresh.
     */
    private void restartAgeCount(final MetadataResponse snapshot) {
        // Resets the clock for the snapshot it was called with. If the cache has moved on since,
        // the next isOlderThanMaxAge call sees a different object and restarts the count anyway.
        agedSinceNanos = nanoClock.getAsLong();
        agedSnapshot = snapshot;
    }

    /**
     * Marks the current snapshot as older than {@link #SNAPSHOT_MAX_AGE} so that the next
     * {@link #serveCachedMetadata} call may force a refresh.
     */
    public void expireSnapshot() {
        // Backdates the start by one nanosecond beyond SNAPSHOT_MAX_AGE because isOlderThanMaxAge
        // uses a strict greater-than. For example, at now = 400 s the start becomes 100 s minus 1
        // ns, so a call at that same instant sees 300 s plus 1 ns and counts the snapshot as aged.
        agedSinceNanos =
            nanoClock.getAsLong() - SNAPSHOT_MAX_AGE.toNanos() - 1;
        // Pinning agedSnapshot to the current merged snapshot keeps isOlderThanMaxAge from
        // treating it as new and resetting the count. If the cache swaps snapshots before the next
        // request, the expiry has no effect.
        agedSnapshot = metadataCacheService.getMergedMetadata();
    }

    /**
     * Lets at most one forced upstream refresh through per {@link #STALE_REFRESH_FLOOR}
     * across all requests.
     */
    private boolean mayForceStaleRefresh() {
        return staleRefreshGate.tryPass();
    }

    /**
     * Answers requests naming explicit topics with exactly those entries, in request order;
     * names absent from the snapshot get {@code UNKNOWN_TOPIC_OR_PARTITION}. All-topics and
     * empty requests get the merged response unchanged.
     */
    private static MetadataResponse augmentForExplicitTopics(final KafkaFrame requestFrame, final MetadataResponse merged) {
        final var body = (MetadataRequest) requestFrame.requestBody();
        if (body.isAllTopics()) {
            return merged;
        }
        final var requestedNames = body.topics();
        if (requestedNames == null || requestedNames.isEmpty()) {
            return merged;
        }

        final Map<String, MetadataResponseData.MetadataResponseTopic> cachedByName = new HashMap<>();
        for (final var topic : merged.data().topics()) {
            cachedByName.put(topic.name(), topic);
        }

        final var scoped = new MetadataResponseData.MetadataResponseTopicCollection(requestedNames.size());
        for (final var requested : requestedNames) {
            // Null names produce no entry, so the response can hold fewer topics than the request
            // named.
            if (requested == null) {
                continue;
            }
            final var cached = cachedByName.get(requested);
            if (cached != null) {
                // Builds a fresh element instead of adding the cached one. Elements of Kafka's
                // generated topic collections carry their own links and belong to a single
                // collection, so reusing one would disturb the merged snapshot.
                scoped.add(
                    new MetadataResponseData.MetadataResponseTopic()
                        .setName(cached.name())
                        .setTopicId(cached.topicId())
                        .setErrorCode(cached.errorCode())
                        .setIsInternal(cached.isInternal())
                        .setPartitions(cached.partitions())
                        .setTopicAuthorizedOperations(cached.topicAuthorizedOperations())
                );
            } else {
                // An absent name still gets an entry, so the client receives an error for it
                // rather than a dropped topic.
                scoped.add(
                    new MetadataResponseData.MetadataResponseTopic()
                        .setName(requested)
                        .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code())
                );
            }
        }

        final var scopedData = new MetadataResponseData()
            .setThrottleTimeMs(merged.data().throttleTimeMs())
            .setClusterId(merged.data().clusterId())
            .setControllerId(merged.data().controllerId())
            .setClusterAuthorizedOperations(merged.data().clusterAuthorizedOperations())
            .setBrokers(merged.data().brokers())
            .setTopics(scoped);
        // Built at the latest version; the bytes actually sent use the client's apiVersion,
        // applied at serialization in writeCachedMetadata.
        return new MetadataResponse(scopedData, ApiKeys.METADATA.latestVersion());
    }

    /**
     * Serializes the {@link MetadataResponse} with the request's correlation id and API version,
     * rewrites the advertised broker addresses to the gateway ones and writes the frame to the
     * client socket.
     */
    private Completable writeCachedMetadata(
        final KafkaExecutionContextInternal execCtx,
        final KafkaConnectionContextInternal connCtx,
        final RequestHeader requestHeader,
        final KafkaServerSocket kafkaServerSocket,
        final MetadataResponse response
    ) {
        // The response header version depends on the request's API key and version. Flexible
        // versions use a header with tagged fields, and a mismatch would make the client misparse
        // the frame.
        final var responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        KafkaFrame responseFrame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(responseHeader.data(), responseHeader.headerVersion(), response.data(), requestHeader.apiVersion())
            )
        );

        // The rewrite works on the serialized frame, so it must come after serialization. It
        // replaces backend broker addresses with gateway ones.
        final var rewriter = new MetadataResponseFrameRewriter(connCtx, virtualBrokerResolver);
        responseFrame = rewriter.rewrite(requestHeader, responseFrame);
        return RouterFrames.writeFrameViaCorrelation(execCtx, kafkaServerSocket, requestHeader, responseFrame);
    }

    /**
     * Builds a {@code DescribeCluster} response from the cached {@link MetadataResponse}:
     * copies the cluster identity fields and maps each broker through {@link #virtualBrokerResolver},
     * replacing the backend {@code host}/{@code port} with the gateway broker address. A broker
     * without mapping keeps its backend address.
     */
    private DescribeClusterResponseData buildVirtualizedDescribeClusterData(final MetadataResponse merged, final KafkaConnectionContextInternal connCtx) {
        final var data = new DescribeClusterResponseData()
            .setThrottleTimeMs(merged.data().throttleTimeMs())
            .setClusterId(merged.data().clusterId())
            .setControllerId(merged.data().controllerId());
        final var brokers = new DescribeClusterResponseData.DescribeClusterBrokerCollection();
        for (final var broker : merged.data().brokers()) {
            final var entry = new DescribeClusterResponseData.DescribeClusterBroker()
                .setBrokerId(broker.nodeId())
                .setHost(broker.host())
                .setPort(broker.port())
                .setRack(broker.rack());
            // A null mapping means the resolver does not know this node. The entry is still added,
            // keeping its backend address.
            final var mapping = virtualBrokerResolver.apply(new BrokerAddress(broker.host(), broker.port()), broker.nodeId(), connCtx);
            if (mapping == null) {
                // Unknown broker: log and keep the backend address in the entry.
                connCtx
                    .withLogger(log)
                    .error(
                        "Unknown broker node seen in {}: {}:{} — leaving the backend address in the response",
                        ApiKeys.DESCRIBE_CLUSTER,
                        broker.host(),
                        broker.port()
                    );
            } else {
                connCtx
                    .withLogger(log)
                    .debug(
                        "[{}_RESPONSE] Rewriting: {}:{} -> {}:{}",
                        ApiKeys.DESCRIBE_CLUSTER,
                        broker.host(),
                        broker.port(),
                        mapping.gatewayBrokerAddress().host(),
                        mapping.gatewayBrokerAddress().port()
                    );
                // Only host and port are replaced; broker id and rack stay as the backend reported
                // them.
                entry.setHost(mapping.gatewayBrokerAddress().host()).setPort(mapping.gatewayBrokerAddress().port());
            }
            brokers.add(entry);
        }
        return data.setBrokers(brokers);
    }

    /**
     * Builds and writes a virtualized {@code DescribeCluster} response from the cached
     * {@link MetadataResponse}, correlated with the client's request via {@code requestHeader}.
     */
    private Completable writeCachedDescribeCluster(
        final KafkaExecutionContextInternal execCtx,
        final KafkaConnectionContextInternal connCtx,
        final RequestHeader requestHeader,
        final KafkaServerSocket kafkaServerSocket,
        final MetadataResponse merged
    ) {
        final var response = new DescribeClusterResponse(buildVirtualizedDescribeClusterData(merged, connCtx));

        final var responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        final var responseFrame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(responseHeader.data(), responseHeader.headerVersion(), response.data(), requestHeader.apiVersion())
            )
        );
        return RouterFrames.writeFrameViaCorrelation(execCtx, kafkaServerSocket, requestHeader, responseFrame);
    }
}
