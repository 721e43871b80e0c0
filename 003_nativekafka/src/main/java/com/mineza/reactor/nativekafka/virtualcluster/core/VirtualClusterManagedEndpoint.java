package com.mineza.reactor.nativekafka.virtualcluster.core;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.broker.DefaultBrokerResolver;
import com.mineza.reactor.nativekafka.client.InternalMetadataGate;
import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.topicidentity.TopicLookupTarget;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.rewrite.ProduceRequestPidRewriter;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.TriFunction;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.ConfigResourceResolver;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MultiClusterBrokerResolver;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterDelegateSaslAuthenticator;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterDescribeGroupsHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterInitProducerIdHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexConsumerGroupHeartbeatHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexHandlers;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexHeartbeatHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexJoinGroupHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexLeaveGroupHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexOffsetHandler;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexSyncGroupHandler;
import com.mineza.reactor.nativekafka.virtualcluster.routing.FindCoordinatorRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.GroupRequestRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.OffsetCommitFetchRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.TxnRequestRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.AclRefusalRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.AlterConfigsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.CreatePartitionsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.CreateTopicsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.DeleteRecordsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.DeleteTopicsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.admin.DescribeConfigsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.ConsumerGroupDescribeRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.DeleteGroupsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.DescribeGroupsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.GroupClusterRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.ListGroupsRouter;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.OffsetDeleteRouter;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupClusterStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendRequestForwarder;
import com.mineza.reactor.nativekafka.virtualcluster.transport.CoordinatorRoutingSender;
import com.mineza.reactor.nativekafka.virtualcluster.transport.pool.PerSessionBackendPool;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;

/**
 * Composite {@link ManagedEndpoint} that presents several backend Kafka clusters,
 * each represented by its own {@link ManagedEndpoint}, as one virtual cluster:
 * virtual broker ids, merged metadata, and per-request routing to the owning backend.
 *
 * @see ManagedEndpoint
 */
@Getter
@Accessors(fluent = true)
public class VirtualClusterManagedEndpoint implements ManagedEndpoint {

    private static final Logger log = NodeLoggerFactory.getLogger(VirtualClusterManagedEndpoint.class);

    private final String virtualClusterCrossId;
    private final String apiId;

    @Getter(onMethod_ = @Override)
    private final java.util.List<ManagedEndpoint> clusterEndpoints;
    /**
     * Broker hosts already warned about, so the "connected on an unplaceable broker
     * host" warning fires once per host rather than on every reconnect. Capped at
     * {@link #MAX_WARNED_UNPLACEABLE_HOSTS} entries — once full, further hosts are
     * not recorded, so the set stops growing and those hosts warn every time.
     */
    private final java.util.Set<String> warnedUnplaceableHosts =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Bounds the set's memory; see warnedUnplaceableHosts for the behaviour past it.
     */
    private static final int MAX_WARNED_UNPLACEABLE_HOSTS = 64;

    private final VirtualBrokerIdMapper virtualBrokerIdMapper;
    private final TopicClusterIndexService topicClusterIndex;
    private final MetadataCacheService metadataCacheService;
    private final HashedBrokerIdRefresh hashedBrokerIdRefresh;
    private final ProducerIdSessionStore producerIdSessionStore;
    private final MultiClusterBrokerResolver multiClusterBrokerResolver;
    private final GroupClusterRouter groupClusterRouter;
    private final GroupRequestRouter groupRequestRouter;
    private final FindCoordinatorRouter findCoordinatorRouter;
    private final OffsetCommitFetchRouter offsetCommitFetchRouter;
    private final CreateTopicsRouter createTopicsRouter;
    private final DeleteTopicsRouter deleteTopicsRouter;
    private final DescribeConfigsRouter describeConfigsRouter;
    private final AlterConfigsRouter alterConfigsRouter;
    private final CreatePartitionsRouter createPartitionsRouter;
    private final DeleteRecordsRouter deleteRecordsRouter;
    private final TxnRequestRouter txnRequestRouter;
    private final AclRefusalRouter aclRefusalRouter;
    private final DescribeGroupsRouter describeGroupsRouter;
    private final ConsumerGroupDescribeRouter consumerGroupDescribeRouter;
    private final ListGroupsRouter listGroupsRouter;
    private final DeleteGroupsRouter deleteGroupsRouter;
    private final OffsetDeleteRouter offsetDeleteRouter;
    private final Vertx vertx;
    private final Configuration configuration;

    private final PerSessionBackendPool backendPool;
    @Getter(AccessLevel.NONE)
    private final CoordinatorRoutingSender coordinatorRoutingSender;
    @Getter(AccessLevel.NONE)
    private final RequestDispatcher requestDispatcher;
    private final MetadataServingService metadataServing;

    /**
     * @param virtualClusterCrossId the virtual cluster's ID, used in endpoint naming
     *                              and by the metadata cache
     * @param clusterEndpoints      one {@link ManagedEndpoint} per backend cluster
     * @param vertx                 the Vertx instance for backend TCP connections
     * @param configuration         Node configuration for backend TCP connections
     * @param apiVersionsCacheService version intersection cache
     * @param nativeApi             the native API definition
     * @param producerIdSessionStore idempotent Producer-ID session store
     * @param groupClusterStore     group session pinning store
     * @param groupMultiplexStore   group multiplex store
     * @param consumerGroupMultiplexStore ConsumerGroup multiplex store
     */
    public VirtualClusterManagedEndpoint(String virtualClusterCrossId,
                                          java.util.List<ManagedEndpoint> clusterEndpoints,
                                          Vertx vertx,
                                          Configuration configuration,
                                          ApiVersionsCacheService apiVersionsCacheService,
                                          NativeApi nativeApi,
                                          ProducerIdSessionStore producerIdSessionStore,
                                          GroupClusterStore groupClusterStore,
                                          GroupMultiplexStore groupMultiplexStore,
                                          ConsumerGroupMultiplexStore consumerGroupMultiplexStore) {
        this.virtualClusterCrossId = virtualClusterCrossId;
        this.apiId = nativeApi.getId();
        this.clusterEndpoints = clusterEndpoints;
        this.vertx = vertx;
        this.configuration = configuration;
        // The mapper's id space is sized from the backend count fixed here; clusterEndpoints is
        // not re-read afterwards.
        this.virtualBrokerIdMapper = new VirtualBrokerIdMapper(clusterEndpoints.size());
        this.topicClusterIndex = new TopicClusterIndexService();
        this.metadataCacheService = new MetadataCacheService(
            vertx, configuration, apiVersionsCacheService,
            clusterEndpoints, virtualBrokerIdMapper, topicClusterIndex,
            virtualClusterCrossId, this.apiId);
        // Hashed broker ids unknown to the mapper are learned through a refresh of
        // the merged metadata.
        this.hashedBrokerIdRefresh = new HashedBrokerIdRefresh(
            virtualBrokerIdMapper,
            () -> metadataCacheService.refresh(null).ignoreElement());
        this.producerIdSessionStore = producerIdSessionStore;

        // MultiClusterBrokerResolver for per-broker bootstrap, one resolver per cluster
        List<DefaultBrokerResolver> clusterResolvers = new ArrayList<>();
        // Resolvers are built in the same order as clusterEndpoints; resolver i must serve backend
        // i, because the mapper's cluster index selects both.
        for (int i = 0; i < clusterEndpoints.size(); i++) {
            clusterResolvers.add(new DefaultBrokerResolver(configuration, nativeApi));
        }
        this.multiClusterBrokerResolver = new MultiClusterBrokerResolver(
                clusterResolvers, virtualBrokerIdMapper);

        this.groupClusterRouter = new GroupClusterRouter(
                groupClusterStore, this.apiId, clusterEndpoints.size(),
                new MultiClusterDescribeGroupsHandler());
        // Multiplex handlers for the group session protocols
        MultiplexHandlers multiplexHandlers = new MultiplexHandlers(
                this.apiId,
                groupMultiplexStore,
                new MultiplexJoinGroupHandler(groupMultiplexStore),
                new MultiplexSyncGroupHandler(groupMultiplexStore, metadataCacheService),
                new MultiplexHeartbeatHandler(groupMultiplexStore, metadataCacheService),
                new MultiplexOffsetHandler(groupMultiplexStore, consumerGroupMultiplexStore, topicClusterIndex, metadataCacheService),
                new MultiplexLeaveGroupHandler(groupMultiplexStore),
                new MultiplexConsumerGroupHeartbeatHandler(
                        consumerGroupMultiplexStore, topicClusterIndex,
                        VirtualClusterTimeouts.SHADOW_HEARTBEAT));

        this.groupRequestRouter = new GroupRequestRouter(
                multiClusterBrokerResolver, virtualBrokerIdMapper, groupClusterRouter,
                metadataCacheService, topicClusterIndex, multiplexHandlers);

        this.findCoordinatorRouter = new FindCoordinatorRouter(
                multiClusterBrokerResolver,
                virtualBrokerIdMapper,
                groupClusterRouter);
        this.offsetCommitFetchRouter = new OffsetCommitFetchRouter(
                groupClusterRouter, topicClusterIndex, multiplexHandlers);
        this.createTopicsRouter = new CreateTopicsRouter(
                metadataCacheService, clusterEndpoints.size());
        this.deleteTopicsRouter = new DeleteTopicsRouter(topicClusterIndex, metadataCacheService);

        // Admin routers — route by topic or config resource owner
        ConfigResourceResolver configResourceResolver =
                new ConfigResourceResolver(topicClusterIndex, virtualBrokerIdMapper);
        this.describeConfigsRouter = new DescribeConfigsRouter(
                configResourceResolver, metadataCacheService);
        this.alterConfigsRouter = new AlterConfigsRouter(
                configResourceResolver, metadataCacheService);
        this.createPartitionsRouter = new CreatePartitionsRouter(
                topicClusterIndex, metadataCacheService);
        this.deleteRecordsRouter = new DeleteRecordsRouter(
                topicClusterIndex, metadataCacheService);
        // Transaction routing reads a group's cluster from the router's cache only.
        this.txnRequestRouter = new TxnRequestRouter(producerIdSessionStore,
                topicClusterIndex,
                groupClusterRouter::getCachedCluster);
        this.aclRefusalRouter = new AclRefusalRouter();

        // Group discovery and group administration routers
        this.describeGroupsRouter = new DescribeGroupsRouter(
                this.apiId, groupMultiplexStore, consumerGroupMultiplexStore, groupClusterRouter);
        this.consumerGroupDescribeRouter = new ConsumerGroupDescribeRouter(
                this.apiId, groupMultiplexStore, consumerGroupMultiplexStore, groupClusterRouter);
        this.listGroupsRouter = new ListGroupsRouter(
                clusterEndpoints.size(), metadataCacheService::backendBrokers);
        this.deleteGroupsRouter = new DeleteGroupsRouter(
                this.apiId, groupMultiplexStore, groupClusterRouter);
        this.offsetDeleteRouter = new OffsetDeleteRouter(
                this.apiId, groupMultiplexStore, groupClusterRouter,
                topicClusterIndex);

        // Per-(session, backend) pool of backend Kafka connections — used by every
        // forward except coordinator-purgatory requests.
        this.backendPool = PerSessionBackendPool.byBroker(target ->
                BackendRequestForwarder.connect(vertx, configuration,
                        getClusterEndpoint(target.clusterIndex()),
                        target.broker(),
                        VirtualClusterTimeouts.BACKEND_FORWARD));

        // Join/SyncGroup forwards may park in the broker's coordinator purgatory until
        // the rebalance completes, so each gets its own forward with a rebalance-sized
        // timeout (see backendTimeoutFor). Every other forward goes through the pooled
        // connection with the short BACKEND_FORWARD window.
        this.coordinatorRoutingSender = new CoordinatorRoutingSender((clusterIndex, broker, frame) -> {
            // Purgatory forwards skip the pool, so a long-parked JoinGroup/SyncGroup never holds a
            // pooled connection that other requests of the session share.
            if (parksInCoordinatorPurgatory(frame)) {
                return BackendRequestForwarder.forward(vertx, configuration,
                        getClusterEndpoint(clusterIndex), broker, frame,
                        backendTimeoutFor(frame));
            }
            // The frame goes out under a correlation id from the pooled connection, not the
            // client's. The timeout wraps acquire and send together, so connection setup counts
            // against the BACKEND_FORWARD window.
            return backendPool.acquire(clusterIndex, broker)
                    .flatMap(conn -> conn.send(conn.nextCorrelationId(), frame))
                    .timeout(VirtualClusterTimeouts.BACKEND_FORWARD.toMillis(),
                             TimeUnit.MILLISECONDS);
        });

        // Per-frame path selector
        this.requestDispatcher = new RequestDispatcher(this);

        // Metadata serving over the same metadataCacheService, resolving virtual
        // broker ids through virtualBrokerResolver().
        this.metadataServing = new MetadataServingService(
                metadataCacheService,
                clusterEndpoints,
                vertx,
                configuration,
                virtualBrokerResolver());
    }

    public Single<VirtualClusterManagedEndpoint> init() {
        // All setup happens in the constructor; this only wraps the instance.
        return Single.just(this);
    }

    @Override
    public String endpointName() {
        // For a cross id "vc1" this yields "virtual:vc1".
        return "virtual:" + virtualClusterCrossId;
    }

    @Override
    public boolean meshRouted() {
        return true;
    }

    /**
     * The first backend's metadata max age; empty when this composite federates
     * no backends.
     */
    @Override
    public java.util.Optional<Integer> backendMetadataMaxAge() {
        if (clusterEndpoints.isEmpty()) {
            return java.util.Optional.empty();
        }
        return clusterEndpoints.get(0).backendMetadataMaxAge();
    }

    @SuppressWarnings("unchecked")
    @Override
    public NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration() {
        // All cluster endpoints share the same listener config — return the first
        return clusterEndpoints.getFirst().sharedConfiguration();
    }

    @Override
    public java.util.List<BrokerAddress> bootstrapBrokerAddresses() {
        // All backend clusters share the same listener bootstrap addresses
        return clusterEndpoints.getFirst().bootstrapBrokerAddresses();
    }

    @Override
    public BrokerAddress nextBootstrapBroker() {
        // All backend clusters share the same bootstrap server list
        return clusterEndpoints.getFirst().nextBootstrapBroker();
    }

    @Override
    public Completable beforeBootstrap(KafkaConnectionContext ctx) {
        // Without an SNI cluster index and outside delegate-to-broker mode, wait until
        // the requested broker id is known, refreshing metadata for an unknown hashed id.
        if (ctx.getInternalAttribute("ATTR_KAFKA_SNI_CLUSTER_INDEX") != null
                || isDelegateToBroker()) {
            return Completable.complete();
        }
        return hashedBrokerIdRefresh.awaitKnown(
                (Integer) ctx.getInternalAttribute("ATTR_KAFKA_BROKER_ID"));
    }

    @Override
    public java.util.Optional<Completable> handleBootstrap(KafkaConnectionContext ctx,
                                                            KafkaServerSocket kafkaServerSocket) {
        final KafkaConnectionContextInternal ctxInternal = (KafkaConnectionContextInternal) ctx;

        final Integer brokerId = (Integer) ctx.getInternalAttribute("ATTR_KAFKA_BROKER_ID");

        // A non-null index marks a broker-targeted session; null means bootstrap, or a broker that
        // cannot be placed.
        Integer resolvedClusterIndex = resolveClusterIndex(ctx, brokerId);
        if (resolvedClusterIndex != null) {
            final int clusterIndex = resolvedClusterIndex;
            ctx.setInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX", clusterIndex);
            ctx.setInternalAttribute("ATTR_GROUP_CLUSTER_ROUTER",
                    groupRequestRouter.clusterRouter());
            // An unreachable broker or a stale leader expires the shared merged-metadata
            // snapshot.
            ctx.setInternalAttribute("ATTR_KAFKA_ON_BROKER_UNREACHABLE",
                    (Runnable) metadataServing::expireSnapshot);
            ctx.setInternalAttribute("ATTR_KAFKA_ON_STALE_LEADER",
                    (Runnable) metadataServing::expireSnapshot);
            ctx.setInternalAttribute("ATTR_KAFKA_VIRTUAL_CLUSTER_ID",
                    metadataCacheService.virtualClusterId());
            ctx.setInternalAttribute("ATTR_KAFKA_VIRTUAL_BROKER_ID_MAPPER",
                    virtualBrokerIdMapper);
            // A supplier rather than the value: the merged controller id may not be
            // known yet at handshake time. -1 when unknown.
            IntSupplier mergedControllerId = () -> {
                Integer merged = metadataCacheService.virtualControllerId();
                return merged != null ? merged : -1;
            };
            ctx.setInternalAttribute("ATTR_KAFKA_VIRTUAL_CONTROLLER_ID",
                    mergedControllerId);

            // Broker-targeted sessions return empty; only the bootstrap path below returns a
            // Completable.
            return java.util.Optional.empty();
        }

        // Ids null and -1 mean a plain bootstrap connection, so they are not warned about. Any
        // other id reaching here was named by the client but could not be placed, including an
        // out-of-range SNI index.
        if (brokerId != null
                && brokerId != -1) {
            // The client dialled a broker host this virtual cluster cannot place;
            // log it and serve the connection as bootstrap below.
            warnUnplaceableBrokerHost(ctxInternal, ctx, brokerId);
        }

        // Bootstrap session — install the topic-ID lookup callback, answered from the
        // merged metadata, when the internal metadata gate serves this session.
        final InternalMetadataGate gate =
                (InternalMetadataGate) ctx.getInternalAttribute(
                        "ATTR_KAFKA_INTERNAL_METADATA_GATE");
        // The lookup callback is installed only when the gate gives this session a positive TTL;
        // with no gate or TTL 0 the session keeps no lookup target.
        if (gate != null && gate.ttlMsFor(ctxInternal, this) > 0) {
            ctxInternal.setInternalAttribute("ATTR_KAFKA_TOPIC_LOOKUP",
                    (TopicLookupTarget)
                            (ids, learned) -> lookUpInMergedMetadata(ids, learned,
                                    ctxInternal));
        }
        return serveBootstrap(ctxInternal, kafkaServerSocket);
    }

    /**
     * Resolves topic ids from the merged-metadata cache. Ids the cache does not know
     * trigger one refresh through {@link #gatewayManagedSender} and a second lookup;
     * a failed refresh simply learns nothing.
     */
    private Completable lookUpInMergedMetadata(
            java.util.Collection<org.apache.kafka.common.Uuid> ids,
            java.util.function.Consumer<java.util.List<TopicIdentity>> learned,
            KafkaConnectionContextInternal connCtx) {
        // Deferred so the merged metadata is read when the lookup is subscribed, not when the
        // callback is installed. Each subscription reads the cache afresh.
        return Completable.defer(() -> {
            var missing = learnFromMergedMetadata(ids, learned);
            if (missing.isEmpty()) {
                return Completable.complete();
            }
            // A failed refresh is swallowed, and the second lookup still runs against whatever the
            // cache holds. Ids still unknown stay unresolved, and the Completable completes
            // without error.
            return metadataCacheService.refresh(gatewayManagedSender(connCtx))
                    .ignoreElement()
                    .onErrorComplete()
                    .andThen(Completable.fromRunnable(
                            () -> learnFromMergedMetadata(missing, learned)));
        });
    }

    /**
     * Passes every id the merged metadata names to {@code learned} and returns the
     * rest. All ids are returned when no merged metadata exists yet.
     */
    private java.util.List<org.apache.kafka.common.Uuid> learnFromMergedMetadata(
            java.util.Collection<org.apache.kafka.common.Uuid> ids,
            java.util.function.Consumer<java.util.List<TopicIdentity>> learned) {
        var merged = metadataCacheService.getMergedMetadata();
        if (merged == null) {
            // List.copyOf gives the caller a list detached from the input collection, but it
            // throws if any id in it is null.
            return java.util.List.copyOf(ids);
        }
        // Build the id→name map once per call, then look every id up in it.
        java.util.Map<org.apache.kafka.common.Uuid, String> names = new java.util.HashMap<>();
        merged.data().topics().forEach(t -> {
            // Topics with an error code or without a name or id are left out, so their ids count
            // as missing. If two entries share an id, the later one wins.
            if (t.errorCode() == org.apache.kafka.common.protocol.Errors.NONE.code()
                    && t.name() != null && t.topicId() != null) {
                names.put(t.topicId(), t.name());
            }
        });
        var found = new java.util.ArrayList<TopicIdentity>();
        var missing = new java.util.ArrayList<org.apache.kafka.common.Uuid>();
        for (var id : ids) {
            var name = names.get(id);
            if (name == null) {
                missing.add(id);
            } else {
                found.add(new TopicIdentity(id, name, TopicIdentity.Source.BROKER));
            }
        }
        // learned is never called with an empty list.
        if (!found.isEmpty()) {
            learned.accept(found);
        }
        return missing;
    }

    /**
     * Logs that a client connected on a broker host this virtual cluster cannot place,
     * once per host while the dedup set has room.
     */
    private void warnUnplaceableBrokerHost(KafkaConnectionContextInternal ctxInternal,
                                           KafkaConnectionContext ctx,
                                           int brokerId) {
        // Test-and-add records the host atomically, so concurrent connections from the
        // same host warn once. Past the size cap the host is not recorded and warns on
        // every reconnect.
        final String host = (String) ctx.getInternalAttribute("ATTR_KAFKA_HOST");
        // The host is recorded only while the set is below the cap, and add returns false for a
        // host already present, which ends the call silently. A null host is never recorded, so it
        // warns on every connection. Once 64 hosts are held, any new host skips this check and
        // logs every time.
        if (host != null
                && warnedUnplaceableHosts.size() < MAX_WARNED_UNPLACEABLE_HOSTS
                && !warnedUnplaceableHosts.add(host)) {
            return;
        }

        final Integer sniClusterIndex =
                (Integer) ctx.getInternalAttribute("ATTR_KAFKA_SNI_CLUSTER_INDEX");
        if (sniClusterIndex != null) {
            // Logged on the session's logger.
            ctxInternal.withLogger(log).warn(
                "Client connected on a broker host naming backend {}, which this "
                        + "virtual cluster does not have (it federates {} backends, "
                        + "numbered 0..{}). Serving the connection as bootstrap so "
                        + "the client can re-target itself; check the broker DNS "
                        + "records match the backends the mesh federates.",
                sniClusterIndex, clusterEndpoints.size(), clusterEndpoints.size() - 1);
            return;
        }

        // Ids from 1,000,000,000 up are hashed broker ids.
        final int virtualBrokerId = brokerId;
        // Below this threshold the id lies in the mapper's advertised range scheme, so the last
        // message reports that range instead.
        if (virtualBrokerId >= VirtualBrokerIdMapper.HASHED_FLOOR) {
            ctxInternal.withLogger(log).warn(
                    "Client connected on a broker host carrying hashed id {}, which "
                            + "no backend's metadata lists, even after a refresh. "
                            + "Serving the connection as bootstrap so the client can "
                            + "re-target itself; the broker has left its backend, or "
                            + "the metadata refresh failed.",
                    virtualBrokerId);
            return;
        }
        ctxInternal.withLogger(log).warn(
                "Client connected on a broker host carrying id {}, which this "
                        + "virtual cluster never advertised (it advertises {}..{} "
                        + "across {} backends). Serving the connection as bootstrap "
                        + "so the client can re-target itself; check the broker DNS "
                        + "records point at the ids the mesh advertises.",
                virtualBrokerId,
                virtualBrokerIdMapper.lowestVirtualBrokerId(),
                virtualBrokerIdMapper.highestVirtualBrokerId(),
                clusterEndpoints.size());
    }

    /**
     * Resolves the backend cluster index for a broker-targeted session, or
     * {@code null} for a bootstrap session or a broker that cannot be placed.
     * An SNI cluster index takes precedence and must be within range; otherwise
     * the broker id is decoded through the mapper.
     */
    private Integer resolveClusterIndex(KafkaConnectionContext ctx, Integer brokerId) {
        if (brokerId == null || brokerId == -1) {
            return null;
        }
        final Integer sniClusterIndex =
                (Integer) ctx.getInternalAttribute("ATTR_KAFKA_SNI_CLUSTER_INDEX");
        if (sniClusterIndex != null) {
            // An SNI index outside 0..clusterCount()-1 returns null here without falling back to
            // the broker-id mapper. The SNI attribute always overrides the id, even when it cannot
            // be placed, and the session is then served as bootstrap.
            return sniClusterIndex >= 0 && sniClusterIndex < clusterEndpoints.size()
                    ? sniClusterIndex : null;
        }
        return virtualBrokerIdMapper.lookup(brokerId)
                .map(VirtualBrokerIdMapper.BackendBroker::clusterIndex)
                .orElse(null);
    }

    private java.util.Optional<Completable> serveBootstrap(
            KafkaConnectionContextInternal ctx,
            KafkaServerSocket kafkaServerSocket) {
        final ApiVersionsCacheService apiVersionsCacheService =
                ctx.getComponent(ApiVersionsCacheService.class);

        if (isDelegateToBroker()) {
            return java.util.Optional.of(
                    delegateBootstrap(ctx, kafkaServerSocket, apiVersionsCacheService));
        }

        return java.util.Optional.of(
                new VirtualClusterBootstrapHandler(this, apiVersionsCacheService, ctx)
                        .handle(kafkaServerSocket));
    }

    private Completable delegateBootstrap(
            KafkaConnectionContextInternal ctx,
            KafkaServerSocket kafkaServerSocket,
            ApiVersionsCacheService apiVersionsCacheService) {
        // The metadata cache is handed over only while no merged metadata exists yet.
        final MetadataCacheService metaTarget =
                metadataCacheService.getMergedMetadata() != null
                        ? null : metadataCacheService;

        return new MultiClusterDelegateSaslAuthenticator(
                        kafkaServerSocket, clusterEndpoints,
                        vertx, configuration, metaTarget, ctx)
                .authenticateAndServe(apiVersionsCacheService, this);
    }

    /** Delegate-to-broker mode is read from the first backend's security configuration. */
    private boolean isDelegateToBroker() {
        // getFirst throws NoSuchElementException on an empty list, so this and the other
        // first-backend accessors require at least one backend. backendMetadataMaxAge alone copes
        // with none.
        var sharedConfig = clusterEndpoints.getFirst().sharedConfiguration();
        if (sharedConfig == null) {
            return false;
        }
        var security = sharedConfig.getSecurity();
        return security != null && security.isDelegateToBroker();
    }

    @Override
    public BrokerResolver brokerResolver() {
        return multiClusterBrokerResolver;
    }

    /**
     * Maps a virtual broker id to its backend through {@link #virtualBrokerIdMapper}
     * and resolves the broker mapping with the per-cluster
     * {@link MultiClusterBrokerResolver}. Returns {@code null} when the id is not
     * in the mapper.
     */
    public TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping>
            virtualBrokerResolver() {
        // Returns null, not an empty mapping, when the virtual id is not in the mapper; callers
        // must handle null.
        return (realBrokerAddress, virtualBrokerId, ctx) ->
                virtualBrokerIdMapper.lookup(virtualBrokerId)
                        .map(backend -> multiClusterBrokerResolver.getBrokerMapping(
                                backend.clusterIndex(),
                                realBrokerAddress,
                                backend.realBrokerId(),
                                ctx))
                        .orElse(null);
    }

    /**
     * Returns the ManagedEndpoint for the given cluster index.
     */
    public ManagedEndpoint getClusterEndpoint(int clusterIndex) {
        // Throws IndexOutOfBoundsException for an index outside 0..clusterCount()-1.
        return clusterEndpoints.get(clusterIndex);
    }

    /** Number of backend clusters this composite dispatches across. */
    public int clusterCount() {
        return clusterEndpoints.size();
    }

    @Override
    public void close() {
        // Close every pooled per-(session, backend) connection.
        backendPool.close();
        metadataCacheService.close();
    }

    @Override
    public Completable handleClientRequest(KafkaExecutionContextInternal ctx,
                                           KafkaClientSocket kafkaClientSocket,
                                           KafkaServerSocket kafkaServerSocket) {
        return requestDispatcher.dispatch(ctx, kafkaClientSocket, kafkaServerSocket);
    }

    /**
     * Sender for requests the gateway itself issues (metadata refresh, topic lookup,
     * transactional InitProducerId), as opposed to client-frame forwards.
     *
     * <p>When the session carries delegate SASL credentials, requests are forwarded
     * with those credentials replayed; otherwise the shared
     * {@link CoordinatorRoutingSender} is returned.
     *
     * @param connCtx the per-session connection context (may be {@code null})
     */
    public com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender
            gatewayManagedSender(com.mineza.reactor.nativekafka.context
                    .KafkaConnectionContextInternal connCtx) {
        // A null connCtx, as in gateway-internal refreshes, always yields the shared sender.
        com.mineza.reactor.nativekafka.client.authentication.DelegateSaslCredentials
                credentials = connCtx == null ? null
                    : (com.mineza.reactor.nativekafka.client.authentication
                            .DelegateSaslCredentials) connCtx.getInternalAttribute(
                                    "ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS");
        // Credentialed sessions get a fresh forward per request with replayed SASL credentials and
        // the same per-frame timeout rule; they never use the shared pool.
        if (credentials != null) {
            return coordinatorRoutingSender.replayingClientCredentials(
                    (clusterIndex, broker, frame) -> BackendRequestForwarder.forwardWithDelegateReplay(
                            vertx, configuration, getClusterEndpoint(clusterIndex), broker, frame,
                            backendTimeoutFor(frame), credentials));
        }
        return coordinatorRoutingSender;
    }

    /**
     * The request types that park in a backend's coordinator purgatory: JoinGroup
     * and SyncGroup. {@code false} when the header cannot be read.
     */
    private static boolean parksInCoordinatorPurgatory(KafkaFrame frame) {
        try {
            // A header that fails to parse counts as "not purgatory", so such a frame takes the
            // pooled path with the short BACKEND_FORWARD window.
            org.apache.kafka.common.protocol.ApiKeys apiKey = frame.requestHeader().apiKey();
            return apiKey == org.apache.kafka.common.protocol.ApiKeys.JOIN_GROUP
                    || apiKey == org.apache.kafka.common.protocol.ApiKeys.SYNC_GROUP;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * How long a backend may hold a forward. Requests outside the coordinator
     * purgatory get {@link VirtualClusterTimeouts#BACKEND_FORWARD}. A JoinGroup with a
     * stated {@code rebalance_timeout_ms} gets that budget plus
     * {@link VirtualClusterTimeouts#BACKEND_REBALANCE_SLACK}, no less than
     * {@link VirtualClusterTimeouts#BACKEND_REBALANCE} and no more than
     * {@link VirtualClusterTimeouts#BACKEND_REBALANCE_CEILING}; SyncGroup and
     * unreadable JoinGroups get {@link VirtualClusterTimeouts#BACKEND_REBALANCE}.
     */
    static Duration backendTimeoutFor(KafkaFrame frame) {
        if (!parksInCoordinatorPurgatory(frame)) {
            return VirtualClusterTimeouts.BACKEND_FORWARD;
        }
        int statedBudgetMs = rebalanceTimeoutMsOf(frame);
        // Zero, negative, and the -1 "not a JoinGroup/unreadable" value all take the floor. A
        // stated 0 ms therefore gets BACKEND_REBALANCE, not zero plus slack.
        if (statedBudgetMs <= 0) {
            return VirtualClusterTimeouts.BACKEND_REBALANCE;
        }
        Duration stated = Duration.ofMillis(statedBudgetMs)
                .plus(VirtualClusterTimeouts.BACKEND_REBALANCE_SLACK);
        // The ceiling is checked before the floor, so an oversized stated budget is clamped first
        // and never compared against BACKEND_REBALANCE.
        if (stated.compareTo(VirtualClusterTimeouts.BACKEND_REBALANCE_CEILING) > 0) {
            return VirtualClusterTimeouts.BACKEND_REBALANCE_CEILING;
        }
        return stated.compareTo(VirtualClusterTimeouts.BACKEND_REBALANCE) > 0
                ? stated
                : VirtualClusterTimeouts.BACKEND_REBALANCE;
    }

    /**
     * The JoinGroup's stated {@code rebalance_timeout_ms}, or {@code -1} when the
     * frame is not a JoinGroup or cannot be read.
     */
    private static int rebalanceTimeoutMsOf(KafkaFrame frame) {
        try {
            if (frame.requestHeader().apiKey() != org.apache.kafka.common.protocol.ApiKeys.JOIN_GROUP) {
                return -1;
            }
            org.apache.kafka.common.requests.JoinGroupRequest request =
                    (org.apache.kafka.common.requests.JoinGroupRequest) frame.requestBody();
            // A JoinGroup version that carries no rebalance timeout reads as the field's default
            // of -1 and so falls to BACKEND_REBALANCE.
            return request.data().rebalanceTimeoutMs();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rewrites a Produce request's {@code producer_id} through
     * {@link ProduceRequestPidRewriter} when the session is bound to a cluster;
     * unbound sessions forward unchanged.
     *
     * <p>When the rewriter returns a {@code CacheMiss}, its synthetic response is
     * written back to the client through the correlation path.
     */
    Completable rewriteThenForwardProduce(com.mineza.reactor.nativekafka.context
                                                  .KafkaExecutionContextInternal ctx,
                                          KafkaClientSocket kafkaClientSocket,
                                          KafkaServerSocket kafkaServerSocket) {
        KafkaConnectionContextInternal connCtx =
                (KafkaConnectionContextInternal) ctx.connectionContext();
        Integer clusterIndex = (Integer) connCtx.getInternalAttribute(
                "ATTR_KAFKA_CLUSTER_INDEX");
        // Without a bound cluster index there is no cluster to key a producer-id rewrite on.
        if (clusterIndex == null) {
            // Unbound session — forward unchanged
            return kafkaClientSocket.write(ctx);
        }

        // A rewriter is built per request; all shared state lives in producerIdSessionStore.
        ProduceRequestPidRewriter rewriter =
                new ProduceRequestPidRewriter(producerIdSessionStore);
        return rewriter.rewrite(ctx.request().frame(), clusterIndex, apiId)
                .flatMapCompletable(result -> switch (result) {
                    case ProduceRequestPidRewriter.Result.Forward forward ->
                            kafkaClientSocket.write(ctx);
                    // On a cache miss the Produce is not forwarded at all; the client gets the
                    // synthetic response under its own request header.
                    case ProduceRequestPidRewriter.Result.CacheMiss miss ->
                            RouterFrames.writeFrameViaCorrelation(
                                    ctx, kafkaServerSocket,
                                    ctx.request().frame().requestHeader(),
                                    miss.syntheticResponse());
                });
    }

    /**
     * Forwards an {@code InitProducerId} request. A transactional request on a
     * cluster-bound session is handled by {@link MultiClusterInitProducerIdHandler}
     * over {@link #gatewayManagedSender} and its response written back through the
     * correlation path; everything else is forwarded unchanged.
     */
    Completable rewriteThenForwardInitProducerId(com.mineza.reactor.nativekafka.context
                                                         .KafkaExecutionContextInternal ctx,
                                                 KafkaClientSocket kafkaClientSocket,
                                                 KafkaServerSocket kafkaServerSocket) {
        final KafkaConnectionContextInternal connCtx =
                (KafkaConnectionContextInternal) ctx.connectionContext();
        final Integer clusterIndex = (Integer) connCtx.getInternalAttribute(
                "ATTR_KAFKA_CLUSTER_INDEX");
        final KafkaFrame frame = ctx.request().frame();
        // The cast assumes only InitProducerId frames are routed here; any other body throws
        // ClassCastException.
        final org.apache.kafka.common.requests.InitProducerIdRequest request =
                (org.apache.kafka.common.requests.InitProducerIdRequest) frame.requestBody();
        final String transactionalId = request.data().transactionalId();

        // A null transactional id means an idempotent-only producer, which the backend answers
        // directly.
        if (transactionalId == null || clusterIndex == null) {
            // Non-transactional, or session not yet cluster-bound — forward unchanged.
            return kafkaClientSocket.write(ctx);
        }

        final MultiClusterInitProducerIdHandler handler =
                new MultiClusterInitProducerIdHandler(producerIdSessionStore);
        final var transport = gatewayManagedSender(connCtx);
        // The handler talks to the backend through the session's gateway-managed sender, so
        // delegate credentials are replayed when present.
        return handler.handleTransactional(
                        connCtx, clusterIndex, apiId, frame, transport::send)
                .flatMapCompletable(response ->
                        RouterFrames.writeFrameViaCorrelation(
                                ctx, kafkaServerSocket,
                                frame.requestHeader(), response));
    }

}
