/*
 * Resolves the endpoint that a native Kafka API's connections use, from the endpoint groups of the
 * API definition. next stores the result on the connection context, so each connection resolves
 * once; forApiVersions resolves without a connection. When a virtual-cluster group is present, all
 * its endpoints become one VirtualClusterManagedEndpoint; otherwise the first group's first
 * endpoint becomes a DefaultManagedEndpoint. Each endpoint reads its own and its shared
 * configuration, evaluates both off the calling thread, and uses this manager's BrokerResolver.
 * The virtual cluster is cached per manager and dropped again if its build fails; close closes it.
 */
package com.mineza.reactor.nativekafka.endpoint;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfigurationEvaluator;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfigurationEvaluator;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.virtualcluster.core.VirtualClusterManagedEndpoint;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupClusterStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpoint;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpointGroup;
import io.gravitee.gateway.core.component.ComponentProvider;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.exception.PluginConfigurationException;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.node.api.configuration.Configuration;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.rxjava3.core.Vertx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultKafkaEndpointManager implements KafkaEndpointManager {

    /**
     * Internal attribute key under which next keeps a connection's endpoint; its value is the
     * key's own name.
     */
    public static String ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT = "ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT";
    /** The type of an endpoint group whose endpoints are the backend clusters of one virtual cluster. */
    public static final String VIRTUAL_CLUSTER_GROUP_TYPE = "native-kafka-virtual-cluster";

    private static final Logger log = LoggerFactory.getLogger(DefaultKafkaEndpointManager.class);

    private final NativeApi nativeApi;
    private final PluginConfigurationHelper pluginConfigurationHelper;
    /** One per API, so that the brokers mapped on one connection are known to the next ones. */
    private final BrokerResolver brokerResolver;
    /** The API's virtual cluster, built on first use and shared by all its connections. */
    private Single<ManagedEndpoint> virtualCluster;

    public DefaultKafkaEndpointManager(NativeApi nativeApi, PluginConfigurationHelper pluginConfigurationHelper, BrokerResolver brokerResolver) {
        this.nativeApi = nativeApi;
        this.pluginConfigurationHelper = pluginConfigurationHelper;
        this.brokerResolver = brokerResolver;
    }

    @Override
    public Single<ManagedEndpoint> next(KafkaConnectionContext ctx) {
        // Only the first call on a connection builds an endpoint, and later calls get the stored
        // one. A failed build stores nothing, so the next call on that connection tries again.
        if (ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT) == null) {
            // The context must be a KafkaConnectionContextInternal, whose getComponent supplies
            // the components that a virtual cluster needs.
            return createEndpoint(ctx, ((KafkaConnectionContextInternal) ctx)::getComponent)
                .doOnSuccess(endpoint -> ctx.putInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT, endpoint));
        }

        return Single.just(ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT));
    }

    /**
     * The first virtual-cluster group is used with all its endpoints; without one, only the first
     * endpoint group and its first endpoint are used. Any other groups or endpoints are ignored.
     */
    /** Built with no connection: expressions of the configuration are left as they are. */
    @Override
    public Single<ManagedEndpoint> forApiVersions(DeploymentContext deploymentContext) {
        // For a virtual-cluster API this returns the same cached cluster that connections get, so
        // the components passed here are used only if no cluster was built yet.
        return createEndpoint(null, deploymentContext::getComponent);
    }

    @Override
    public synchronized void close() {
        // Subscribing to the cached Single closes the cluster once it exists, even if its build is
        // still running; a failed build is ignored.
        if (virtualCluster != null) {
            virtualCluster.subscribe(ManagedEndpoint::close, error -> {});
        }
    }

    private Single<ManagedEndpoint> createEndpoint(KafkaConnectionContext ctx, ComponentProvider components) {
        // A null list and an empty list fail in the same way, before any group is chosen.
        if (nativeApi.getEndpointGroups() == null || nativeApi.getEndpointGroups().isEmpty()) {
            logError(ctx, "No endpoint group found");
            return Single.error(new Exception("No endpoint group found"));
        }

        // TODO support for endpoint group plan
        NativeEndpointGroup endpointGroup = nativeApi.getEndpointGroups().stream()
            .filter(group -> group != null && VIRTUAL_CLUSTER_GROUP_TYPE.equals(group.getType()))
            .findFirst()
            .orElse(nativeApi.getEndpointGroups().get(0));

        // orElse is evaluated eagerly, and the first group may itself be null. With groups [plain,
        // null] the plain group is chosen; with [null, virtual] the virtual one is.
        if (endpointGroup == null || endpointGroup.getEndpoints() == null || endpointGroup.getEndpoints().isEmpty()) {
            logError(ctx, "No endpoint found");
            return Single.error(new Exception("No endpoint found"));
        }

        // The virtual-cluster path does not use ctx, so its endpoints are evaluated without a
        // connection.
        if (VIRTUAL_CLUSTER_GROUP_TYPE.equals(endpointGroup.getType())) {
            return virtualCluster(endpointGroup, components);
        }

        // TODO support for endpoint group load balancing plan
        return createEndpoint(ctx, endpointGroup, endpointGroup.getEndpoints().get(0));
    }

    /**
     * One endpoint per backend cluster, in the group's order (its index is the cluster index), joined in one
     * {@link VirtualClusterManagedEndpoint} with the gateway's ApiVersions cache and stores.
     */
    private synchronized Single<ManagedEndpoint> virtualCluster(NativeEndpointGroup endpointGroup, ComponentProvider components) {
        // The method is synchronized, so connections that arrive together share one build instead
        // of starting several.
        if (virtualCluster == null) {
            // concatMapSingle starts each endpoint build only after the previous one succeeds, so
            // the backend list keeps the group's order. Any single failure fails the whole
            // cluster.
            virtualCluster = Flowable.fromIterable(endpointGroup.getEndpoints())
                .concatMapSingle(endpoint -> createEndpoint(null, endpointGroup, endpoint))
                .toList()
                .map(backends -> (ManagedEndpoint) new VirtualClusterManagedEndpoint(
                    nativeApi.getId(),
                    backends,
                    components.getComponent(Vertx.class),
                    components.getComponent(Configuration.class),
                    components.getComponent(ApiVersionsCacheService.class),
                    nativeApi,
                    components.getComponent(ProducerIdSessionStore.class),
                    components.getComponent(GroupClusterStore.class),
                    components.getComponent(GroupMultiplexStore.class),
                    components.getComponent(ConsumerGroupMultiplexStore.class)
                ))
                .doOnError(error -> {
                    // Without this reset, cache would replay the error to every later call. The
                    // lock is the manager itself, which is the same lock that the synchronized
                    // methods use when they read and write the field.
                    synchronized (this) {
                        virtualCluster = null;
                    }
                })
                .cache();
        }
        // Every caller gets the same cached Single, so the cluster is built once and shared.
        return virtualCluster;
    }

    /**
     * Builds one endpoint. Reading the configuration is synchronous and can throw; evaluating it
     * is asynchronous. ctx may be null for virtual-cluster backends and for forApiVersions.
     */
    private Single<ManagedEndpoint> createEndpoint(KafkaConnectionContext ctx, NativeEndpointGroup endpointGroup, NativeEndpoint nativeEndpoint) {
        // Read the configuration from the API definition
        try {
            // If readConfiguration throws PluginConfigurationException, it is caught below and
            // turned into a failed Single instead of being thrown to the caller.
            NativeKafkaEndpointConnectorConfiguration endpointConfiguration = pluginConfigurationHelper.readConfiguration(
                NativeKafkaEndpointConnectorConfiguration.class,
                nativeEndpoint.getConfiguration()
            );

            // Get the inherited or overridden shared configuration
            NativeKafkaEndpointConnectorSharedConfiguration endpointSharedConfiguration = nativeEndpoint.isInheritConfiguration()
                ? pluginConfigurationHelper.readConfiguration(
                    NativeKafkaEndpointConnectorSharedConfiguration.class,
                    endpointGroup.getSharedConfiguration()
                )
                : pluginConfigurationHelper.readConfiguration(
                    NativeKafkaEndpointConnectorSharedConfiguration.class,
                    nativeEndpoint.getSharedConfigurationOverride()
                );

            // Evaluate the configurations against the connection context
            NativeKafkaEndpointConnectorConfigurationEvaluator nativeKafkaEndpointConnectorConfigurationEvaluator =
                new NativeKafkaEndpointConnectorConfigurationEvaluator(endpointConfiguration);

            // When an endpoint inherits, the group's shared configuration applies; otherwise its
            // own override applies. Each one is evaluated against the same ctx.
            NativeKafkaEndpointConnectorSharedConfigurationEvaluator nativeKafkaEndpointConnectorSharedConfigurationEvaluator =
                new NativeKafkaEndpointConnectorSharedConfigurationEvaluator(endpointSharedConfiguration);

            // Ensure the evaluation of the configurations is not blocking
            return Single
                .zip(
                    nativeKafkaEndpointConnectorConfigurationEvaluator.eval(ctx),
                    nativeKafkaEndpointConnectorSharedConfigurationEvaluator.eval(ctx),
                    (configurationResult, sharedConfigurationResult) ->
                        (ManagedEndpoint) new DefaultManagedEndpoint(
                            nativeEndpoint.getName(),
                            sharedConfigurationResult,
                            configurationResult,
                            brokerResolver
                        )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
        } catch (PluginConfigurationException pce) {
            // The cause is logged here only. The returned error carries a fixed message and no
            // cause.
            logError(ctx, "Unable to create endpoint", pce);
            return Single.error(new Exception("Unable to create endpoint"));
        }
    }

    /**
     * Without a connection, the error is logged under the API id; with one, it is logged under
     * that connection's context.
     */
    private void logError(KafkaConnectionContext ctx, String message, Object... args) {
        if (ctx == null) {
            ApiLog.error(nativeApi.getId(), log, message, args);
        } else {
            ApiLog.error((KafkaConnectionContextInternal) ctx, log, message, args);
        }
    }
}
