package com.mineza.reactor.nativekafka.virtualcluster.metadata;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.InternalMetadataGate;
import com.mineza.reactor.nativekafka.client.lookup.ControlConnection;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendApiVersions;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendRequestForwarder;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.api.configuration.Configuration;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.vertx.rxjava3.core.Vertx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import lombok.CustomLog;

import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;

/**
 * Maintains the shared virtual-cluster {@link MetadataResponse} for the virtual cluster.
 * Fans out Metadata requests to all configured backend clusters concurrently and merges the
 * results into a single coherent response.
 *
 * <p>Cross-cluster topic name collisions are logged at debug once per topic; the first cluster
 * listing the topic wins.
 */
@CustomLog
public class MetadataCacheService {
    /**
     * Kafka-style topic-name prefix reserved for broker-internal topics (e.g.,
     * {@code __consumer_offsets}, {@code __transaction_state}).
     */
    private static final String INTERNAL_TOPICS_PREFIX = "__";

    /**
     * Mesh configuration property that enables the reused-connection refresh of internal metadata.
     */
    public static final String CONNECTION_REUSE_PROPERTY = "kafka.mesh.refreshConnectionReuse";

    /**
     * Bounds the wait for a brand-new topic to become fetchable, and for its deletion to stop being
     * answered, after a mutation.
     */
    static final int MUTATION_REFRESH_ATTEMPTS = 5;

    /**
     * Pause between converging refreshes.
     */
    static final Duration MUTATION_REFRESH_BACKOFF = Duration.ofMillis(200);

    /** Fixed, above-0 correlation id of the internal metadata fetches. */
    private static final int INTERNAL_METADATA_CORRELATION_ID = 2147480647;

    private final Vertx vertx;
    private final Configuration configuration;
    private final ApiVersionsCacheService apiVersions;
    /**
     * A position in this list is the cluster index used by the broker mapper, the topic index and
     * backendBrokers.
     */
    private final List<ManagedEndpoint> clusterEndpoints;
    private final VirtualBrokerIdMapper brokerIdMapper;
    private final TopicClusterIndexService topicClusterIndex;
    /**
     * Deterministic (UUID v3), derived from the virtual cluster cross id, so it is stable across restarts and
     * instances.
     */
    private final String virtualClusterId;
    private final String apiId;

    /**
     * Holds only the latest merged snapshot; getValue() is null until the first merge.
     */
    private final BehaviorSubject<MetadataResponse> metadataSubject = BehaviorSubject.create();
    private final Set<String> loggedCollisions = ConcurrentHashMap.newKeySet();

    /**
     * Null until a merge in which some backend reports a controller.
     */
    private volatile Integer virtualControllerId;
    /** Per-backend advertised brokers (host:port); index aligns with {@link #clusterEndpoints}. */
    private volatile List<List<BrokerAddress>> backendBrokers;

    private final boolean reuseConnections;
    /**
     * One persistent control connection per backend, reused by the internal metadata refreshes.
     *
     * <p>Released by {@link #close()}.
     */
    private final Map<ManagedEndpoint, ControlConnection> refreshConnections = new ConcurrentHashMap<>();

    /** Set by {@link #close()}; closes past a late connection dial. */
    private volatile boolean closed;

    /**
     * Coordinates the internal metadata refreshes; each one runs a fan-out that retries every
     * backend fetch once.
     */
    private final MeshRefreshCoordinator coordinator = new MeshRefreshCoordinator(
        sender -> fanOut(true, sender).doOnError(e -> log.warn("Virtual cluster metadata refresh failed: {}", e.toString())),
        Schedulers.computation(),
        // Monotonic: never rewinds
        System::nanoTime
    );

    public MetadataCacheService(
        Vertx vertx,
        Configuration configuration,
        ApiVersionsCacheService apiVersions,
        List<ManagedEndpoint> clusterEndpoints,
        VirtualBrokerIdMapper brokerIdMapper,
        TopicClusterIndexService topicClusterIndex,
        String virtualClusterCrossId,
        String apiId
    ) {
        this.vertx = vertx;
        this.configuration = configuration;
        this.apiVersions = apiVersions;
        this.clusterEndpoints = clusterEndpoints;
        this.brokerIdMapper = brokerIdMapper;
        this.topicClusterIndex = topicClusterIndex;
        // The same cross id always yields the same id. virtualClusterCrossId must not be null.
        this.virtualClusterId = UUID.nameUUIDFromBytes(virtualClusterCrossId.getBytes()).toString();
        this.apiId = apiId;
        // Connection reuse defaults to on, also without a configuration
        Boolean reuse = configuration == null ? null : configuration.getProperty(CONNECTION_REUSE_PROPERTY, Boolean.class, true);
        // A null from the lookup also counts as on; only an explicit false turns reuse off.
        this.reuseConnections = reuse == null || reuse;
    }

    public String virtualClusterId() {
        return virtualClusterId;
    }

    public Integer virtualControllerId() {
        return virtualControllerId;
    }

    /**
     * Returns a Single that emits the current merged virtual-cluster metadata response, triggering a fetch if the cache is still empty.
     */
    public Single<MetadataResponse> getOrWaitMergedMetadata() {
        return getOrWaitMergedMetadata(null);
    }

    /**
     * As {@link #getOrWaitMergedMetadata()}, but a fetch triggered while the cache is empty
     * replays through {@code sender}.
     */
    public Single<MetadataResponse> getOrWaitMergedMetadata(ClusterRequestSender sender) {
        // A cached snapshot is returned as it stands, with no check for staleness. A fetch happens
        // only while nothing has been merged yet.
        MetadataResponse cached = metadataSubject.getValue();
        if (cached != null) {
            return Single.just(cached);
        }
        return refresh(sender);
    }

    /**
     * Per-backend advertised brokers, aligned with the cluster endpoints. Present after the first
     * metadata refresh; resolves via the refresh when not.
     */
    public Single<List<List<BrokerAddress>>> backendBrokers() {
        List<List<BrokerAddress>> known = backendBrokers;
        if (known != null) {
            return Single.just(known);
        }
        // This reads the field rather than the snapshot. mergeAndCache assigns backendBrokers
        // before it publishes, so once a snapshot exists the field is already set.
        return getOrWaitMergedMetadata().map(merged -> backendBrokers);
    }

    public MetadataResponse getMergedMetadata() {
        return metadataSubject.getValue();
    }

    /**
     * Merge per-cluster metadata responses into one coherent view, record the per-backend
     * brokers, and publish the result.
     */
    public synchronized MetadataResponse mergeAndCache(List<MetadataResponse> responses) {
        MetadataResponse merged = mergeMetadataResponses(responses);
        List<List<BrokerAddress>> brokers = new ArrayList<>(responses.size());
        for (MetadataResponse response : responses) {
            // Entry i holds the brokers of responses.get(i). That index is the cluster index,
            // because fanOut zips the fetches in clusterEndpoints order.
            brokers.add(response.data().brokers().stream().map(b -> new BrokerAddress(b.host(), b.port())).toList());
        }
        // The brokers and the controller id are assigned before onNext. A reader that sees the new
        // snapshot therefore also sees the brokers and controller taken from it.
        backendBrokers = List.copyOf(brokers);
        int controllerId = merged.data().controllerId();
        // A merged controllerId below 0 means no backend reported a controller, and it is exposed
        // as null.
        virtualControllerId = controllerId >= 0 ? controllerId : null;
        metadataSubject.onNext(merged);
        log.debug(
            "Virtual cluster metadata cache refreshed: {} topics across {} clusters",
            topicClusterIndex.size(),
            clusterEndpoints.size()
        );
        return merged;
    }

    /**
     * Fetch metadata from all configured backend clusters concurrently, merge into a single virtual response,
     * retry once on error, and return the merged result.
     */
    public Single<MetadataResponse> refresh(ClusterRequestSender sender) {
        // Deferred so the credentials check and the coordinated-or-legacy choice are made again on
        // each subscription, including after close().
        return Single.defer(() -> {
            IllegalStateException withoutCredentials = withoutClientCredentials(sender);
            if (withoutCredentials != null) {
                return Single.error(withoutCredentials);
            }
            return coordinatedRefresh()
                ? coordinator.refresh(
                    getMergedMetadata() == null ? MeshRefreshCoordinator.Trigger.READ : MeshRefreshCoordinator.Trigger.UNKNOWN_TOPIC,
                    sender
                )
                : legacyRefresh(sender);
        });
    }

    /**
     * Start a refresh and discard the outcome; a failure is ignored.
     */
    public void refreshInBackground(ClusterRequestSender sender) {
        // The empty error handler keeps a failure from reaching RxJava's global error handler.
        refresh(sender).subscribe(snapshot -> {}, e -> {});
    }

    /** Refresh after a mutation, accepting the first snapshot. */
    public Single<MetadataResponse> refreshAfterMutation(ClusterRequestSender sender) {
        return refreshAfterMutation(snapshot -> true, sender);
    }

    /**
     * Refresh the internal metadata so it reflects a mutation, returning the first snapshot that
     * does.
     *
     * <p>Bounded retries: exhausting them surfaces the last reply, never an error.
     */
    public Single<MetadataResponse> refreshAfterMutation(Predicate<MetadataResponse> reflects, ClusterRequestSender sender) {
        // The uncoordinated path ignores reflects and returns the result of a single refresh,
        // which is retried once on error.
        return Single.defer(() -> coordinatedRefresh() ? refreshUntilReflected(reflects, sender, 1) : legacyRefresh(sender));
    }

    /**
     * @param attempt number (1-based) of the attempt about to run
     */
    private Single<MetadataResponse> refreshUntilReflected(
        Predicate<MetadataResponse> reflects,
        ClusterRequestSender sender,
        int attempt
    ) {
        // Each round goes through the coordinator. Example: with 5 attempts and a 200 ms backoff
        // there are at most 5 refreshes and 4 pauses, so at least 800 ms of waiting before the
        // last snapshot is returned as it stands.
        return coordinator
            .refresh(MeshRefreshCoordinator.Trigger.MUTATION, sender)
            .flatMap(snapshot ->
                reflects.test(snapshot) || attempt >= MUTATION_REFRESH_ATTEMPTS
                    ? Single.just(snapshot)
                    : Single.timer(MUTATION_REFRESH_BACKOFF.toMillis(), TimeUnit.MILLISECONDS).flatMap(ignored ->
                        refreshUntilReflected(reflects, sender, attempt + 1)
                    )
            );
    }

    /**
     * True when the merged metadata lists every given topic. Internal topics (the
     * {@code __}-prefixed ones) are left out of the check, since the merged metadata never
     * lists them.
     */
    public static Predicate<MetadataResponse> listing(Collection<String> names) {
        return snapshot -> topicNames(snapshot).containsAll(names.stream().filter(n -> !isInternal(n)).toList());
    }

    /**
     * Internal names need no filtering here. The merged view never lists them, so they always
     * count as absent.
     */
    public static Predicate<MetadataResponse> notListing(Collection<String> names) {
        return snapshot -> {
            Set<String> listed = topicNames(snapshot);
            return names.stream().noneMatch(listed::contains);
        };
    }

    /**
     * True when every given topic is listed with at least the expected number of partitions.
     * An internal topic is a match for the reason given on {@link #listing(Collection)}.
     */
    public static Predicate<MetadataResponse> withPartitions(Map<String, Integer> counts) {
        return snapshot -> {
            Map<String, Integer> listed = new HashMap<>();
            // Names are unique in the merged view, because collisions are dropped during the
            // merge, so no put overwrites another.
            snapshot.data().topics().forEach(t -> listed.put(t.name(), t.partitions().size()));
            return counts
                .entrySet()
                .stream()
                .allMatch(
                    e -> isInternal(e.getKey()) || listed.getOrDefault(e.getKey(), 0) >= e.getValue()
                );
        };
    }

    private static boolean isInternal(String topic) {
        return topic != null && topic.startsWith(INTERNAL_TOPICS_PREFIX);
    }

    private static Set<String> topicNames(MetadataResponse snapshot) {
        Set<String> names = new HashSet<>();
        snapshot.data().topics().forEach(t -> names.add(t.name()));
        return names;
    }

    /**
     * Refresh the internal metadata through the coordinator on behalf of a leaderless lookup in
     * {@code current}.
     */
    public Single<MetadataResponse> refreshForLeaderless(MetadataResponse current, ClusterRequestSender sender) {
        return Single.defer(() -> {
            IllegalStateException withoutCredentials = withoutClientCredentials(sender);
            return withoutCredentials != null ? Single.error(withoutCredentials) : coordinator.refreshForLeaderless(current, sender);
        });
    }

    /**
     * True when the coordinator reports the cached metadata as stale. Always false with
     * coordination off.
     */
    public boolean isDirty() {
        return coordinatedRefresh() && coordinator.isDirty();
    }

    /**
     * True when {@code InternalMetadataGate} enables the improved refresh for the first backend's
     * {@code maxAge}.
     *
     * <p>False after {@link #close()} or without backends.
     */
    public boolean improvedRefresh() {
        // Only the first backend's maxAge is consulted, whatever the other backends are configured
        // with.
        return !closed && !clusterEndpoints.isEmpty() && InternalMetadataGate.isEnabled(
            clusterEndpoints.getFirst().backendMetadataMaxAge(),
            configuration
        );
    }

    /**
     * True when refreshes go through the coordinator: the improved refresh is enabled, or, until
     * {@link #close()}, a backend delegates authentication to the broker.
     */
    public boolean coordinatedRefresh() {
        // With closed set, both branches are false, so after close() every refresh takes the
        // uncoordinated path.
        return (
            improvedRefresh() ||
            (
                !closed &&
                clusterEndpoints.stream().anyMatch(MetadataCacheService::isDelegateToBroker)
            )
        );
    }

    /**
     * The failure to refuse a fan-out with; null when the sender replays the client's
     * credentials, or no backend delegates authentication to the broker. Shared by the coordinated
     * and unconditional paths.
     */
    private IllegalStateException withoutClientCredentials(ClusterRequestSender sender) {
        // A sender that replays client credentials clears every backend. A null sender is refused
        // as soon as any backend delegates to the broker, and the message names the first such
        // backend.
        if (sender != null && sender.replaysClientCredentials()) {
            return null;
        }
        return clusterEndpoints
            .stream()
            .filter(MetadataCacheService::isDelegateToBroker)
            .findFirst()
            .map(endpoint ->
                new IllegalStateException(
                    "Backend '" +
                    endpoint.endpointName() +
                    "' delegates authentication to the broker: its metadata can only be fetched with the credentials of a client"
                )
            )
            .orElse(null);
    }

    /**
     * The uncoordinated path: one fan-out over fresh connections, retried once after an error.
     */
    private Single<MetadataResponse> legacyRefresh(ClusterRequestSender sender) {
        // retry(1) resubscribes the whole fan-out. On an error every backend is fetched again, so
        // there are at most two rounds, and the error is logged only after the second one fails.
        return fanOut(false, sender).retry(1).doOnError(e -> log.error("Metadata refresh failed after retry", e));
    }

    private Single<MetadataResponse> fanOut(boolean retryEach, ClusterRequestSender sender) {
        // Checked again here because the coordinator calls fanOut directly, without going through
        // refresh.
        IllegalStateException withoutCredentials = withoutClientCredentials(sender);
        if (withoutCredentials != null) {
            return Single.error(withoutCredentials);
        }
        List<Single<MetadataResponse>> fetches = new ArrayList<>();
        for (int clusterIndex = 0; clusterIndex < clusterEndpoints.size(); clusterIndex++) {
            ManagedEndpoint clusterEndpoint = clusterEndpoints.get(clusterIndex);
            Single<MetadataResponse> fetch =
                isDelegateToBroker(clusterEndpoint)
                    ? fetchMetadataWithClientCredentials(clusterIndex, sender)
                    : fetchMetadataFromCluster(clusterEndpoint, retryEach && reuseConnections);
            fetches.add(
                retryEach ? fetch.retry(1).timeout(VirtualClusterTimeouts.METADATA_FETCH.toMillis(), TimeUnit.MILLISECONDS) : fetch
            );
        }
        // Single.zip fails as soon as any backend fetch fails, so there is no partial merge. It
        // delivers the responses in source order, which keeps each one at its cluster index.
        return Single.zip(fetches, responses -> {
            List<MetadataResponse> backends = new ArrayList<>();
            for (Object response : responses) {
                backends.add((MetadataResponse) response);
            }
            return backends;
        }).map(this::mergeAndCache);
    }

    /**
     * Builds an encoded metadata request frame for the given backend cluster endpoint.
     * Encoded at the Metadata version negotiated with the backend so the cluster endpoint's decoder sees consistent wire form.
     */
    public Single<KafkaFrame> metadataRequestFrame(int clusterIndex) {
        return metadataRequestFrame(clusterEndpoints.get(clusterIndex));
    }

    Single<KafkaFrame> metadataRequestFrame(ManagedEndpoint endpoint) {
        return metadataVersion(endpoint).map(MetadataCacheService::buildMetadataRequestFrame);
    }

    /**
     * Highest Metadata version the backend and the gateway both support. Shared by the request
     * builder and the response extractor so both ends of one exchange run the same wire version.
     */
    public Single<Short> metadataVersion(int clusterIndex) {
        return metadataVersion(clusterEndpoints.get(clusterIndex));
    }

    private Single<Short> metadataVersion(ManagedEndpoint endpoint) {
        // Deferred so that every subscription, including one from a retry, looks up the backend's
        // ApiVersions and negotiates again.
        return Single.defer(() ->
            apiVersions
                .getApiVersionsResponseForDownstream(ApiKeys.API_VERSIONS.latestVersion(), endpoint)
                .map(backendVersions -> BackendApiVersions.negotiate(ApiKeys.METADATA, backendVersions, endpoint.endpointName()))
        );
    }

    private static KafkaFrame buildMetadataRequestFrame(short apiVersion) {
        MetadataRequest request = MetadataRequest.Builder.allTopics().build();
        // Internal metadata requests never create topics on the backend as a side effect.
        request.data().setAllowAutoTopicCreation(false);

        // The client id and the correlation id are fixed for every internal fetch; each reply is
        // decoded with the header of its own request frame.
        RequestHeader header = new RequestHeader(ApiKeys.METADATA, apiVersion, "__gio-kafka-gateway-metadata", INTERNAL_METADATA_CORRELATION_ID);
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion()))
        );
    }

    /**
     * Fetch Metadata from one backend using that client's forwarded credentials -- the path the
     * gateway cannot authenticate on its own.
     */
    private Single<MetadataResponse> fetchMetadataWithClientCredentials(int clusterIndex, ClusterRequestSender sender) {
        ManagedEndpoint endpoint = clusterEndpoints.get(clusterIndex);
        return metadataRequestFrame(endpoint).flatMap(requestFrame -> {
            // The header is read back from the frame that was sent, so the response body is
            // decoded at the same Metadata version.
            RequestHeader header = requestFrame.requestHeader();
            return sender
                .send(clusterIndex, requestFrame)
                .map(responseFrame -> (MetadataResponse) responseFrame.responseBody(header))
                .onErrorResumeNext(e -> Single.error(metadataFetchFailure(endpoint, header.apiVersion(), e)))
                .doOnError(e ->
                    log.warn("Failed to fetch metadata from cluster endpoint '{}': {}", endpoint.endpointName(), e.getMessage())
                );
        });
    }

    /**
     * Fetch metadata from a single backend cluster endpoint.
     *
     * <p>With {@code reuse} the request rides the backend's held control connection, else a fresh
     * one.
     *
     * <p>Errors are mapped through {@link #metadataFetchFailure(ManagedEndpoint, short, Throwable)}.
     */
    private Single<MetadataResponse> fetchMetadataFromCluster(ManagedEndpoint endpoint, boolean reuse) {
        return metadataRequestFrame(endpoint)
            .flatMap(requestFrame -> {
                RequestHeader header = requestFrame.requestHeader();
                // After close() the fetch falls back to a fresh connection instead of creating a
                // new held one.
                Single<KafkaFrame> response = reuse && !closed
                    ? refreshConnection(endpoint).send(
                        () -> buildMetadataRequestFrame(header.apiVersion()),
                        VirtualClusterTimeouts.METADATA_FETCH
                    )
                    : BackendRequestForwarder.forward(vertx, configuration, endpoint, requestFrame, VirtualClusterTimeouts.METADATA_FETCH);
                return response
                    .map(responseFrame -> (MetadataResponse) responseFrame.responseBody(header))
                    .onErrorResumeNext(e -> Single.error(metadataFetchFailure(endpoint, header.apiVersion(), e)))
                    .doOnError(e ->
                        log.warn("Failed to fetch metadata from cluster endpoint '{}': {}", endpoint.endpointName(), e.getMessage())
                    );
            });
    }

    /**
     * The backend's control connection, created lazily on the first reused fetch and held for
     * every fetch after; closed at once when the service is already closed.
     */
    private ControlConnection refreshConnection(ManagedEndpoint endpoint) {
        ControlConnection connection = refreshConnections.computeIfAbsent(
            endpoint,
            backend ->
                new ControlConnection(
                    backend.endpointName(),
                    () -> BackendRequestForwarder.connect(vertx, configuration, backend, VirtualClusterTimeouts.BACKEND_FORWARD),
                    Schedulers.computation(),
                    System::nanoTime
                )
        );
        // close() may run between the closed check in the caller and computeIfAbsent, and after
        // close() has cleared the map. Because close() sets closed first, a connection inserted
        // that late is caught here and closed; the caller still receives that closed instance.
        if (closed) {
            // The two-argument remove only takes out this instance, so it never evicts a different
            // connection mapped to the endpoint.
            refreshConnections.remove(endpoint, connection);
            connection.close();
        }
        return connection;
    }

    /**
     * True when the backend delegates authentication to the broker: its metadata can only be
     * fetched with the credentials of a client connected through the gateway.
     */
    public static boolean isDelegateToBroker(ManagedEndpoint endpoint) {
        NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration = endpoint.sharedConfiguration();
        return sharedConfiguration != null && sharedConfiguration.getSecurity() != null && sharedConfiguration.getSecurity().isDelegateToBroker();
    }

    /**
     * Stop the coordinator and release every held control connection.
     */
    public void close() {
        // closed is set before the map is cleared, so a refreshConnection racing with close() sees
        // the flag and closes its own connection.
        closed = true;
        coordinator.close();
        refreshConnections.values().forEach(ControlConnection::close);
        refreshConnections.clear();
    }

    /**
     * Map a backend closing the connection without answering ({@code NoSuchElementException}) to a single-line,
     * actionable {@code IllegalStateException}; other failures pass through unchanged.
     */
    private static Throwable metadataFetchFailure(ManagedEndpoint endpoint, short apiVersion, Throwable cause) {
        // Other failures are returned unchanged, so their type and message reach the caller as
        // they were.
        if (cause instanceof NoSuchElementException) {
            return new IllegalStateException(
                "Backend '" +
                endpoint.endpointName() +
                "' closed the connection without answering Metadata v" +
                apiVersion +
                ". The broker may not support that version, or may have rejected the connection before replying.",
                cause
            );
        }
        return cause;
    }

    /**
     * Merges multiple MetadataResponse objects into a single coherent one. Remaps broker ids
     * (brokers, controller, leaders, replicas, ISRs, offline replicas) to virtual ids and replaces
     * the clusterId with the virtual one.
     */
    MetadataResponse mergeMetadataResponses(List<MetadataResponse> responses) {
        Map<Topic, Integer> newTopicIndex = new LinkedHashMap<>();
        Map<String, Integer> nameToCluster = new HashMap<>();
        MetadataResponseData mergedData = new MetadataResponseData();
        // Use the gateway's deterministic virtual cluster id rather than the first backend's.
        mergedData.setClusterId(virtualClusterId);

        MetadataResponseData.MetadataResponseBrokerCollection mergedBrokers = new MetadataResponseData.MetadataResponseBrokerCollection();
        MetadataResponseData.MetadataResponseTopicCollection mergedTopics = new MetadataResponseData.MetadataResponseTopicCollection();
        boolean controllerSet = false;

        // Prune mappings for brokers that are no longer present.
        Set<VirtualBrokerIdMapper.BackendBroker> liveBrokers = new HashSet<>();
        // Every live broker of this round is collected before the mapper is pruned. Pruning per
        // backend would drop entries that belong to backends not yet visited.
        for (int clusterIndex = 0; clusterIndex < responses.size(); clusterIndex++) {
            for (MetadataResponseData.MetadataResponseBroker broker : responses.get(clusterIndex).data().brokers()) {
                liveBrokers.add(new VirtualBrokerIdMapper.BackendBroker(clusterIndex, broker.nodeId()));
            }
        }
        // This runs before any toVirtual call in the loop below, so the mapping is pruned to this
        // round's brokers before it is used.
        brokerIdMapper.retainHashedBrokers(liveBrokers);

        for (int clusterIndex = 0; clusterIndex < responses.size(); clusterIndex++) {
            MetadataResponse response = responses.get(clusterIndex);
            MetadataResponseData data = response.data();

            for (MetadataResponseData.MetadataResponseBroker broker : data.brokers()) {
                int virtualId = brokerIdMapper.toVirtual(clusterIndex, broker.nodeId());
                MetadataResponseData.MetadataResponseBroker virtualBroker = new MetadataResponseData.MetadataResponseBroker();
                virtualBroker.setNodeId(virtualId);
                virtualBroker.setHost(broker.host());
                virtualBroker.setPort(broker.port());
                virtualBroker.setRack(broker.rack());
                mergedBrokers.add(virtualBroker);
            }

            // The controller comes from the lowest-index backend that reports one; the controllers
            // of the other backends are dropped.
            if (!controllerSet && data.controllerId() >= 0) {
                mergedData.setControllerId(brokerIdMapper.toVirtual(clusterIndex, data.controllerId()));
                controllerSet = true;
            }

            for (MetadataResponseData.MetadataResponseTopic topic : data.topics()) {
                Topic topicKey = Topic.fromMetadataResponseTopic(topic);
                // Internal and errored topics are left out of the merged view.
                if ((topicKey.hasName() && topicKey.name().startsWith(INTERNAL_TOPICS_PREFIX)) || topic.errorCode() != Errors.NONE.code()) {
                    continue;
                }
                // The first cluster listing a topic name wins. Name collisions across backends are detected and
                // logged so a human can investigate.
                newTopicIndex.putIfAbsent(topicKey, clusterIndex);
                // Collision handling goes by name only. A later backend's topic with the same name
                // is left out of the merged view, even when its topic id differs.
                Integer existingClusterIndex = nameToCluster.putIfAbsent(topic.name(), clusterIndex);
                if (existingClusterIndex != null) {
                    // loggedCollisions is never cleared. A name collision is logged once for the
                    // life of the service, however many refreshes see it.
                    if (loggedCollisions.add(topic.name())) {
                        ApiLog.debug(
                            apiId,
                            log,
                            "Topic name collision for '{}' across virtual cluster backends: cluster {} wins, cluster {} ignored",
                            topic.name(),
                            existingClusterIndex,
                            clusterIndex
                        );
                    }
                    continue;
                }
                MetadataResponseData.MetadataResponseTopic virtualTopic = new MetadataResponseData.MetadataResponseTopic();
                virtualTopic.setName(topic.name());
                virtualTopic.setTopicId(topic.topicId());
                virtualTopic.setErrorCode(topic.errorCode());
                virtualTopic.setIsInternal(topic.isInternal());
                virtualTopic.setTopicAuthorizedOperations(topic.topicAuthorizedOperations());

                List<MetadataResponseData.MetadataResponsePartition> virtualPartitions = new ArrayList<>();
                for (MetadataResponseData.MetadataResponsePartition partition : topic.partitions()) {
                    MetadataResponseData.MetadataResponsePartition virtualPartition =
                        new MetadataResponseData.MetadataResponsePartition();
                    virtualPartition.setPartitionIndex(partition.partitionIndex());
                    virtualPartition.setErrorCode(partition.errorCode());
                    // Negative ids, such as -1 for a partition without a leader, pass through
                    // remapBrokerId unchanged.
                    virtualPartition.setLeaderId(remapBrokerId(clusterIndex, partition.leaderId()));
                    virtualPartition.setLeaderEpoch(partition.leaderEpoch());
                    virtualPartition.setReplicaNodes(remapBrokerIds(clusterIndex, partition.replicaNodes()));
                    virtualPartition.setIsrNodes(remapBrokerIds(clusterIndex, partition.isrNodes()));
                    virtualPartition.setOfflineReplicas(remapBrokerIds(clusterIndex, partition.offlineReplicas()));
                    virtualPartitions.add(virtualPartition);
                }
                virtualTopic.setPartitions(virtualPartitions);
                mergedTopics.add(virtualTopic);
            }
        }

        // The index is replaced as a whole on each merge, so a topic that no backend lists any
        // more drops out of it.
        topicClusterIndex.replaceAll(newTopicIndex);

        mergedData.setBrokers(mergedBrokers);
        mergedData.setTopics(mergedTopics);

        // The merged response is always labelled with the gateway's latest Metadata version,
        // whatever version was negotiated with each backend.
        return new MetadataResponse(mergedData, ApiKeys.METADATA.latestVersion());
    }

    private int remapBrokerId(int clusterIndex, int brokerId) {
        if (brokerId < 0) {
            return brokerId;
        }
        return brokerIdMapper.toVirtual(clusterIndex, brokerId);
    }

    private List<Integer> remapBrokerIds(int clusterIndex, List<Integer> brokerIds) {
        return brokerIds
            .stream()
            .map(id -> remapBrokerId(clusterIndex, id))
            .toList();
    }
}
