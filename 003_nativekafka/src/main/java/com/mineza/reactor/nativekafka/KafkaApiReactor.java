package com.mineza.reactor.nativekafka;

import com.mineza.reactor.nativekafka.acceptors.DefaultKafkaAcceptor;
import com.mineza.reactor.nativekafka.acceptors.DefaultKafkaAccessPointAcceptor;
import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import com.mineza.reactor.nativekafka.acceptors.PortBasedKafkaAcceptor;
import com.mineza.reactor.nativekafka.acceptors.RoutingHostModeDomains;
import com.mineza.reactor.nativekafka.client.InternalMetadataGate;
import com.mineza.reactor.nativekafka.client.KafkaClient;
import com.mineza.reactor.nativekafka.client.KafkaClientFactory;
import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslCredentials;
import com.mineza.reactor.nativekafka.client.authentication.KafkaClientAuthenticationException;
import com.mineza.reactor.nativekafka.client.lookup.BackendTopicLookup;
import com.mineza.reactor.nativekafka.context.DefaultKafkaConnectionContext;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaResponseInternal;
import com.mineza.reactor.nativekafka.context.SubscriptionTemplateVariableProvider;
import com.mineza.reactor.nativekafka.context.micrometer.KafkaActiveConnectionsGauge;
import com.mineza.reactor.nativekafka.context.topicidentity.SharedTopicIdentityRegistry;
import com.mineza.reactor.nativekafka.context.topicidentity.TopicIdentityResolver;
import com.mineza.reactor.nativekafka.endpoint.KafkaEndpointManager;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.exception.KafkaNoApiEndpointFoundException;
import com.mineza.reactor.nativekafka.exception.KafkaServerUnsupportedSecureAndUnsecurePlansException;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.interruption.KafkaException;
import com.mineza.reactor.nativekafka.interruption.KafkaInterruptionException;
import com.mineza.reactor.nativekafka.interruption.KafkaInterruptionFailureException;
import com.mineza.reactor.nativekafka.policy.KafkaApiReactorPolicyChains;
import com.mineza.reactor.nativekafka.policy.KafkaPolicyChainFactory;
import com.mineza.reactor.nativekafka.policy.KafkaRequestErrorHandler;
import com.mineza.reactor.nativekafka.reporter.FailureSide;
import com.mineza.reactor.nativekafka.reporter.KafkaConnectionMetricsReporter;
import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;
import com.mineza.reactor.nativekafka.server.KafkaServerManager;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerAuthenticationException;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerChannelConfigFactory;
import com.mineza.reactor.nativekafka.server.security.KafkaSecurityChain;
import com.mineza.reactor.nativekafka.tracing.KafkaTracing;
import com.mineza.reactor.nativekafka.tracing.KafkaTracingConfig;
import com.mineza.reactor.nativekafka.tracing.KafkaTracingError;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.utils.PlanSecurityTypes;

import io.gravitee.common.component.Lifecycle;
import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpointGroup;
import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.api.service.SubscriptionService;
import io.gravitee.gateway.core.component.ComponentProvider;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.gravitee.gateway.reactive.api.exception.InterruptConnectionException;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint;
import io.gravitee.gateway.reactor.handler.Acceptor;
import io.gravitee.gateway.reactor.handler.ReactorHandler;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.gravitee.node.opentelemetry.tracer.vertx.VertxContext;
import io.opentelemetry.api.trace.SpanKind;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetSocket;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.protocol.Errors;
import org.slf4j.MDC;
import org.springframework.core.NestedExceptionUtils;

/**
 * KafkaApiReactor represents a reactor for a Kafka API, managing the lifecycle and request handling for that API.
 * Each KafkaApiReactor instance is responsible for:
 *
 * <ul>
 *     <li>Managing the lifecycle of a Kafka API, including starting and stopping it.</li>
 *     <li>Handling client requests and proxying them to the upstream brokers.</li>
 *     <li>Managing endpoints, policies, and security for the API.</li>
 * </ul>
 */
@CustomLog
public class KafkaApiReactor implements ApiReactor<NativeApi> {

    //Keys for attributes stored in connection, request, and response contexts
    public static final String ATTR_KAFKA_ACCEPTOR = "ATTR_KAFKA_ACCEPTOR";
    public static final String ATTR_KAFKA_HOST = "ATTR_KAFKA_HOST";
    public static final String ATTR_KAFKA_PORT = "ATTR_KAFKA_PORT";
    public static final String ATTR_KAFKA_BROKER_ID = "ATTR_KAFKA_BROKER_ID";
    public static final String ATTR_KAFKA_CLUSTER_INDEX = "ATTR_KAFKA_CLUSTER_INDEX";
    public static final String ATTR_GROUP_CLUSTER_ROUTER = "ATTR_GROUP_CLUSTER_ROUTER";
    public static final String ATTR_KAFKA_VIRTUAL_CLUSTER_ID = "ATTR_KAFKA_VIRTUAL_CLUSTER_ID";
    public static final String ATTR_KAFKA_VIRTUAL_BROKER_ID_MAPPER = "ATTR_KAFKA_VIRTUAL_BROKER_ID_MAPPER";
    public static final String ATTR_KAFKA_POLICY_CHAINS = "ATTR_KAFKA_POLICY_CHAINS";
    public static final String ATTR_KAFKA_REQUEST_ERROR_HANDLER = "ATTR_KAFKA_REQUEST_ERROR_HANDLER";
    public static final String ATTR_KAFKA_SNI_CLUSTER_INDEX = "ATTR_KAFKA_SNI_CLUSTER_INDEX";
    public static final String ATTR_KAFKA_VIRTUAL_CONTROLLER_ID = "ATTR_KAFKA_VIRTUAL_CONTROLLER_ID";
    public static final String ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS = "ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS";
    public static final String ATTR_KAFKA_CLIENT_SASL_EXTENSIONS = "ATTR_KAFKA_CLIENT_SASL_EXTENSIONS";
    public static final String ATTR_KAFKA_INTERNAL_METADATA_GATE = "ATTR_KAFKA_INTERNAL_METADATA_GATE";
    public static final String ATTR_KAFKA_TOPIC_LOOKUP = "ATTR_KAFKA_TOPIC_LOOKUP";

    private final ComponentProvider componentProvider;
    private final List<TemplateVariableProvider> ctxTemplateVariableProviders;
    private final NativeApi api;
    private final KafkaClientFactory kafkaClientFactory;
    private final KafkaServerChannelConfigFactory kafkaChannelConfigFactory;
    private final KafkaPolicyChainFactory policyChainFactory;
    private final KafkaPolicyManager policyManager;
    private final KafkaEndpointManager kafkaEndpointManager;
    private final AccessPointManager accessPointManager;
    private final EventManager eventManager;
    private final Configuration configuration;
    private final ResourceLifecycleManager resourceLifecycleManager;
    private final DeploymentContext deploymentContext;
    private final Long pendingRequestsTimeout;
    private final Node node;
    private final ConnectionDrainManager connectionDrainManager;
    private final TopicIdentityRegistry topicIdentityRegistry;
    private final KafkaReporterService kafkaReporterService;
    private final KafkaConnectionMetricsReporter connectionMetricsReporter;
    private final KafkaActiveConnectionsGauge activeConnectionsGauge;
    private final boolean deferConnectionReport;
    private final KafkaTracingConfig kafkaTracingConfig;
    private final KafkaServerManager kafkaServerManager;
    private final KafkaRoutingMode routingMode;
    private KafkaTracing kafkaTracing;
    private Single<ManagedEndpoint> apiVersionsEndpoint;
    private KafkaSecurityChain kafkaSecurityChain;
    private InternalMetadataGate metadataGate;
    private BackendTopicLookup topicLookup;
    private KafkaApiReactorPolicyChains apiReactorPolicyChains;
    private Lifecycle.State lifecycleState;
    private List<Acceptor<?>> acceptors;
    private final Set<KafkaServerSocket> kafkaServerSockets = ConcurrentHashMap.newKeySet();
    private String drainListenerId;

    public KafkaApiReactor(
            NativeApi api,
            List<TemplateVariableProvider> ctxTemplateVariableProviders,
            KafkaClientFactory kafkaClientFactory,
            KafkaServerChannelConfigFactory kafkaChannelConfigFactory,
            ComponentProvider componentProvider,
            KafkaPolicyChainFactory policyChainFactory,
            KafkaPolicyManager policyManager,
            Configuration configuration,
            ResourceLifecycleManager resourceLifecycleManager,
            KafkaEndpointManager kafkaEndpointManager,
            AccessPointManager accessPointManager,
            EventManager eventManager,
            KafkaReporterService kafkaReporterService,
            Node node,
            ConnectionDrainManager connectionDrainManager,
            DeploymentContext deploymentContext,
            KafkaTracingConfig kafkaTracingConfig,
            KafkaServerManager kafkaServerManager,
            KafkaRoutingMode routingMode) {
        this.api = api;
        this.ctxTemplateVariableProviders = ctxTemplateVariableProviders;
        this.kafkaClientFactory = kafkaClientFactory;
        this.kafkaChannelConfigFactory = kafkaChannelConfigFactory;
        this.componentProvider = componentProvider;
        this.policyChainFactory = policyChainFactory;
        this.policyManager = policyManager;
        this.resourceLifecycleManager = resourceLifecycleManager;
        this.kafkaEndpointManager = kafkaEndpointManager;
        this.accessPointManager = accessPointManager;
        this.eventManager = eventManager;
        this.configuration = configuration;
        this.kafkaReporterService = kafkaReporterService;
        this.connectionMetricsReporter = new KafkaConnectionMetricsReporter(api, kafkaReporterService);
        // Every use below checks the gauge for null.
        this.activeConnectionsGauge = KafkaActiveConnectionsGauge.create(api, node, configuration);

        // Connection report is deferred when every plan requires authentication
        final List<NativePlan> plans = api.getDefinition().getPlans();
        // Deferral applies only to a non-empty plan list in which every plan is authenticated. For
        // example, two authenticated plans give true. A keyless plan, an empty list or a null list
        // give false, and the connection is reported immediately.
        this.deferConnectionReport = plans != null
                && !plans.isEmpty()
                && plans.stream().noneMatch(PlanSecurityTypes::isUnauthenticated);

        this.node = node;
        this.deploymentContext = deploymentContext;
        // The value is in milliseconds, because waitPendingRequests compares it with 100 ms ticks.
        // The default 10000 gives about 10 s.
        this.pendingRequestsTimeout = configuration.getProperty("api.pending_requests_timeout", Long.class, 10000L);
        this.connectionDrainManager = connectionDrainManager;
        // One registry per reactor, shared by every connection of this API; no store shares it with other nodes.
        this.topicIdentityRegistry = new SharedTopicIdentityRegistry(api.getId(), null);
        this.kafkaTracingConfig = kafkaTracingConfig;
        this.kafkaServerManager = kafkaServerManager;
        this.routingMode = routingMode;
    }

    public TracingContext tracingContext() {
        return kafkaTracingConfig.tracingContext();
    }

    /**
     * Returns the API associated with this KafkaApiReactor.
     * This includes the API definition, listeners, plans, and endpoints.
     *
     * @return the API associated with this KafkaApiReactor.
     */
    @Override
    public NativeApi api() {
        return api;
    }

    /**
     * The list is built on the first call and kept. Later calls return the same list, and access
     * points are looked up only at that first call.
     */
    public List<Acceptor<?>> acceptors() {
        if (acceptors == null) {
            if (routingMode == KafkaRoutingMode.PORT) {
                // Port routing: one PortBasedKafkaAcceptor per plan. The advertised host comes from the API's
                // KafkaListener.
                var advertisedHost = api.getDefinition()
                        .getListeners()
                        .stream()
                        .filter(KafkaListener.class::isInstance)
                        .map(KafkaListener.class::cast)
                        .findFirst()
                        .map(KafkaListener::getHost)
                        .orElseThrow(() ->
                                new IllegalStateException("No KafkaListener found on API " + api.getId()));
                acceptors = api
                        .getDefinition()
                        .getPlans()
                        .stream()
                        // Plans without a bootstrap port cannot be routed
                        .filter(plan -> {
                            if (plan.getBootstrapPort() == null) {
                                log.warn(
                                        "Ignoring plan '{}' on API '{}': gateway is in port routing mode but "
                                                + "the plan has no bootstrap port configured — plan will not be routable.",
                                        plan.getName(),
                                        api.getId());
                                return false;
                            }
                            return true;
                        })
                        .map(plan -> (Acceptor<?>) new PortBasedKafkaAcceptor(
                                this,
                                plan.getId(),
                                advertisedHost,
                                plan.getBootstrapPort(),
                                plan.getBrokerRangeStart(),
                                plan.getBrokerRangeEnd()))
                        .collect(Collectors.toList());
            } else {
                // This is looked up once and used for every listener.
                final List<ReactableAccessPoint> reactableAccessPoints =
                        this.accessPointManager.getByEnvironmentId(api.getEnvironmentId());

                acceptors = api.getDefinition().getListeners()
                        .stream()
                        .filter(KafkaListener.class::isInstance)
                        .map(l -> (KafkaListener) l)
                        .flatMap(l -> {
                            // When the environment has any access point, each listener gets one
                            // access-point acceptor, and host mode domains are not used.
                            if (reactableAccessPoints != null && !reactableAccessPoints.isEmpty()) {
                                // Warn when a virtual cluster routing pattern is configured but ignored in
                                // access-point mode.
                                DefaultKafkaAcceptor
                                        .ignoredVirtualClusterPatternWarning(
                                                this.configuration, isVirtualClusterBacked())
                                        .ifPresent(warning -> log.warn("Api {}: {}", api.getId(), warning));
                                // Since Access Point is defined for this environment, we use it, even if the host
                                // doesn't correspond to the listener
                                return Stream.of(new DefaultKafkaAccessPointAcceptor(
                                        this,
                                        this.eventManager,
                                        api.getEnvironmentId(),
                                        reactableAccessPoints,
                                        l.getHost(),
                                        this.configuration));
                            } else {
                                // No access point: host routing mode acceptors, see hostModeAcceptors.
                                return hostModeAcceptors(l);
                            }
                        })
                        .collect(Collectors.toList());
            }
        }

        return acceptors;
    }

    /**
     * Builds the acceptors for host routing mode: one acceptor per resolved domain, or a single host-only
     * acceptor when no domain is configured.
     */
    private Stream<Acceptor<?>> hostModeAcceptors(KafkaListener listener) {
        // An empty result leads to a single host-only acceptor below.
        List<String> domains = RoutingHostModeDomains.resolve(configuration);

        boolean virtualClusterBacked = isVirtualClusterBacked();
        if (domains.isEmpty()) {
            // No domain is resolvable: fall back to a host-only acceptor.
            log.debug(
                    "No routing host mode domain configured for api {}; using host-only routing",
                    api.getId());
            return Stream.of(
                    (Acceptor<?>) new DefaultKafkaAcceptor(this, listener.getHost(), configuration, virtualClusterBacked));
        }

        log.info(
                "Routing host mode for api {} resolves {} domain(s): {}",
                api.getId(),
                domains.size(),
                domains);

        // One acceptor per configured domain.
        List<DefaultKafkaAcceptor> acceptorsPerDomain = domains.stream()
                .map(domain -> DefaultKafkaAcceptor.createForDomain(
                        this, configuration, listener.getHost(), domain, virtualClusterBacked))
                .toList();

        acceptorsPerDomain.forEach(acceptor -> log.info(
                "Routing host mode for api {}: bootstrap '{}', brokers '{}'",
                api.getId(),
                acceptor.bootstrapDomainPatternEvaluated(),
                acceptor.brokerDomainPatternEvaluated()));

        // When fewer distinct hostnames than configured domains are produced, several domains collapse to the
        // same hostname and some of them cannot be routed.
        long distinctBrokerHostnames = distinctCount(acceptorsPerDomain, DefaultKafkaAcceptor::brokerDomainPatternEvaluated);
        long distinctBootstrapHostnames = distinctCount(acceptorsPerDomain, DefaultKafkaAcceptor::bootstrapDomainPatternEvaluated);
        long distinctHostnames = Math.min(distinctBrokerHostnames, distinctBootstrapHostnames);
        if (distinctHostnames < domains.size()) {
            log.warn(
                    "Routing host mode for api {}: the {} configured domains produce only {} distinct hostname(s), "
                            + "so some domains will not be routable. Use the '{domain}' placeholder in "
                            + "'kafka.routingHostMode.bootstrapDomainPattern' and "
                            + "'kafka.routingHostMode.brokerDomainPattern' instead of hardcoding a domain.",
                    api.getId(),
                    domains.size(),
                    distinctHostnames);
        }

        return acceptorsPerDomain.stream().map(acceptor -> (Acceptor<?>) acceptor);
    }

    /** Number of distinct evaluated hostnames across the per-domain acceptors. */
    private static long distinctCount(
            List<DefaultKafkaAcceptor> acceptors, Function<DefaultKafkaAcceptor, String> hostname) {
        return acceptors.stream().map(hostname).distinct().count();
    }

    /**
     * Whether the API has a virtual cluster endpoint group.
     */
    private boolean isVirtualClusterBacked() {
        // Null endpoint groups count as not virtual-cluster backed, and the group type must match
        // exactly.
        List<NativeEndpointGroup> endpointGroups =
                ((io.gravitee.definition.model.v4.nativeapi.NativeApi) api.getDefinition()).getEndpointGroups();
        if (endpointGroups == null) {
            return false;
        }
        return endpointGroups.stream()
                .anyMatch(group -> "native-kafka-virtual-cluster".equals(group.getType()));
    }

    /**
     * Returns the lifecycle state of this KafkaApiReactor.
     *
     * @return the lifecycle state of this KafkaApiReactor.
     */
    public Lifecycle.State lifecycleState() {
        // The state is null until start() or preStop() sets it.
        return this.lifecycleState;
    }

    /**
     * Starts the KafkaApiReactor, initializing it for handling client requests.
     * This method prepares the API context, initializes policy chains, and sets up endpoint management.
     * It also ensures that the API is in a started state before processing requests.
     *
     * @return the started KafkaApiReactor.
     */
    @Override
    public ReactorHandler start() throws Exception {
        try {
            MDC.put("api", api.getDefinition().getId());
            log.debug("API reactor is now starting, preparing API context...");

            final long startTime = System.currentTimeMillis();

            // The topic ids the registry does not know are looked up at the backend on the connections the gate
            // serves. Made first, so that stop() finds the lookup to close whatever fails below.
            metadataGate = InternalMetadataGate.forApi(api.getDefinition(), configuration);
            topicLookup = BackendTopicLookup.forApi(api.getId(), componentProvider.getComponent(Vertx.class), configuration,
                    componentProvider.getComponent(ApiVersionsCacheService.class));

            kafkaReporterService.startForApi(api);

            // Each plan is reduced to a boolean and the distinct values are counted. A count of 2
            // means at least one keyless plan and one authenticated plan exist, and that case is
            // rejected before any manager is started. All-keyless, all-authenticated or no plans
            // give 1 or 0 and pass.
            final boolean hasKeylessAndNonKeylessPlan = api.getDefinition().getPlans().stream()
                    .map(PlanSecurityTypes::isUnauthenticated)
                    .distinct()
                    .count() > 1;

            if (hasKeylessAndNonKeylessPlan) {
                throw new KafkaServerUnsupportedSecureAndUnsecurePlansException(
                        "Secure and unsecure (KeyLess) plans are not supported on the same API");
            }


            // Resources, policies and the tracing context are started before KafkaTracing and the
            // policy chains are built on them.
            resourceLifecycleManager.start();
            policyManager.start();
            kafkaTracingConfig.tracingContext().start();

            kafkaTracing = new KafkaTracing(
                    kafkaTracingConfig,
                    api.getDefinition().getPlans()
            );
            // The factory receives the tracing before KafkaApiReactorPolicyChains is built from
            // it.
            policyChainFactory.setTracing(kafkaTracing);

            apiReactorPolicyChains = new KafkaApiReactorPolicyChains(
                    api.getDefinition(),
                    policyChainFactory,
                    kafkaTracing
            );

            kafkaSecurityChain = new KafkaSecurityChain(api.getDefinition(), policyManager);
            // cache() resolves the ApiVersions endpoint once, on the first subscription. That
            // result, including a failure, is replayed to every later connection.
            apiVersionsEndpoint = kafkaEndpointManager.forApiVersions(deploymentContext).cache();

            // Ports are bound one after another with concat, and start() blocks until all of them
            // are bound. A failed bind stops the sequence and is thrown from start(). That happens
            // before the drain listener is registered and before the state becomes STARTED. The
            // broker range is inclusive: bootstrap 9092 with range 9093 to 9095 binds 9092, 9093,
            // 9094 and 9095. Plans without a bootstrap port are skipped, which matches the plans
            // filtered out in acceptors().
            if (routingMode == KafkaRoutingMode.PORT && kafkaServerManager != null) {
                var bindOps = new ArrayList<Completable>();
                for (var plan : api.getDefinition().getPlans()) {
                    if (plan.getBootstrapPort() != null) {
                        log.info("Opening Kafka ports for plan '{}' on API '{}' — bootstrap={}, brokers=[{}-{}]",
                                plan.getName(), api.getId(),
                                plan.getBootstrapPort(),
                                plan.getBrokerRangeStart(),
                                plan.getBrokerRangeEnd());
                        bindOps.add(kafkaServerManager.addServer(plan.getBootstrapPort()));
                        for (int port = plan.getBrokerRangeStart(); port <= plan.getBrokerRangeEnd(); port++) {
                            bindOps.add(kafkaServerManager.addServer(port));
                        }
                    }
                }
                Completable.concat(bindOps).blockingAwait();
            }

            // drainConnections is called for each drain event until stop() unregisters the
            // listener.
            this.drainListenerId = connectionDrainManager.registerListener(drainAt -> drainConnections(drainAt));
            this.lifecycleState = Lifecycle.State.STARTED;

            final long endTime = System.currentTimeMillis();
            log.debug("API reactor started in {} ms", endTime - startTime);
        } finally {
            MDC.remove("api");
        }

        return this;
    }

    /**
     * Pre-stops the KafkaApiReactor, pausing it before a complete stop.
     * Ensures that pending requests are allowed to complete within the allocated timeout before
     * fully stopping the API.
     *
     * @return the KafkaApiReactor in a stopping state.
     */
    @Override
    public ReactorHandler preStop() {
        MDC.put("api", api.getDefinition().getId());
        try {
            log.debug("API reactor is now stopping");
            lifecycleState = Lifecycle.State.STOPPING;

            try {
                // Sockets are paused in both branches before stopping begins.
                kafkaServerSockets.forEach(KafkaServerSocket::pause);
                // If the node itself is not STARTED, stop() runs synchronously here. Otherwise
                // stop() is chained after waitPendingRequests, and this method returns while the
                // wait is still running. doFinally runs stop() even if the wait errors or is
                // disposed.
                if (!node.lifecycleState().equals(Lifecycle.State.STARTED)) {
                    log.debug("Current node is not started, API handler will be stopped immediately");
                    stop();
                } else {
                    log.debug("Current node is started, API handler will wait for pending requests before stopping");

                    this.waitPendingRequests(kafkaServerSockets)
                            .onErrorComplete()
                            .doFinally(this::stop)
                            .subscribe();
                }
            } catch (Exception e) {
                // An exception from the immediate stop() is only logged, so preStop always returns
                // this.
                log.warn("An error occurred when trying to stop the api reactor {}", this, e);
            }
        } finally {
            MDC.remove("api");
        }

        return this;
    }

    /**
     * Stops the KafkaApiReactor, unregistering its drain listener and ceasing request processing.
     * Stops endpoint management and cleans up resources, marking the API as stopped.
     *
     * @return the stopped KafkaApiReactor.
     */
    @Override
    public ReactorHandler stop() throws Exception {
        try {
            MDC.put("api", api.getDefinition().getId());
            // drainListenerId is null when start() failed before registering the listener.
            if (drainListenerId != null) {
                connectionDrainManager.unregisterListener(drainListenerId);
            }
            // The access-point acceptors stop following the access points, so that the event
            // manager no longer holds this reactor.
            if (acceptors != null) {
                acceptors.stream()
                        .filter(DefaultKafkaAccessPointAcceptor.class::isInstance)
                        .forEach(acceptor -> ((DefaultKafkaAccessPointAcceptor) acceptor).unsubscribe());
            }

            // Unlike start(), ports are released concurrently with merge. Each removal swallows
            // its own error, so one failing port does not stop the others from being released.
            // blockingAwait makes stop() wait for all of them.
            if (routingMode == KafkaRoutingMode.PORT && kafkaServerManager != null) {
                var closeOps = new ArrayList<Completable>();
                for (var plan : api.getDefinition().getPlans()) {
                    if (plan.getBootstrapPort() != null) {
                        log.info("Closing Kafka ports for plan '{}' on API '{}' — bootstrap={}, brokers=[{}-{}]",
                                plan.getName(), api.getId(),
                                plan.getBootstrapPort(),
                                plan.getBrokerRangeStart(),
                                plan.getBrokerRangeEnd());
                        var bootstrapPort = plan.getBootstrapPort();
                        closeOps.add(kafkaServerManager
                                .removeServer(bootstrapPort)
                                .onErrorComplete());
                        for (int port = plan.getBrokerRangeStart(); port <= plan.getBrokerRangeEnd(); port++) {
                            closeOps.add(kafkaServerManager
                                    .removeServer(port)
                                    .onErrorComplete());
                        }
                    }
                }
                Completable.merge(closeOps).blockingAwait();
            }

            // Policies, resources and the tracing context are stopped before the open sockets are
            // closed below.
            policyManager.stop();
            resourceLifecycleManager.stop();
            kafkaTracingConfig.tracingContext().stop();

            // Closing the sockets is asynchronous, so stop() returns before it finishes. STOPPED
            // is set only after every tracked socket has closed, and close errors are swallowed.
            // The endpoint manager, the API's reporter and the gauge are released only after that
            // point. With no open sockets the merge completes as soon as it is subscribed.
            Completable.merge(
                            this.kafkaServerSockets.stream()
                                    .map(k -> k.close().onErrorComplete())
                                    .toList())
                    .doOnComplete(() -> {
                        try {
                            kafkaEndpointManager.close();
                        } catch (Exception e) {
                            log.debug("Error closing kafka endpoint manager: {}", e.toString());
                        }
                        topicLookup.close();
                        kafkaReporterService.stopForApi(api);
                        if (activeConnectionsGauge != null) {
                            activeConnectionsGauge.clear();
                        }
                        this.lifecycleState = Lifecycle.State.STOPPED;
                        log.debug("API reactor stopped");
                    })
                    .doFinally(() -> MDC.remove("api"))
                    .subscribe();
        } finally {
            MDC.remove("api");
        }

        return this;
    }

    private Completable waitPendingRequests(Set<KafkaServerSocket> serverSockets) {
        // The interval emits 0, 1, 2, ... every 100 ms, and timestamp() keeps that index in
        // t.value(). Waiting ends at the first tick where no socket is tracked, no socket has
        // pending requests, or (index + 1) * 100 reaches pendingRequestsTimeout. With the default
        // 10000, index 98 gives 9900 and the wait goes on, while index 99 gives 10000 and it
        // stops, so the wait lasts about 10 s. An empty set ends at the first tick, after about
        // 100 ms. Errors are swallowed, so callers always see completion.
        return Observable
                .interval(100, TimeUnit.MILLISECONDS)
                .timestamp()
                .takeWhile(t -> !serverSockets.isEmpty()
                        && serverSockets.stream().anyMatch(KafkaServerSocket::hasPendingRequests)
                        && (t.value() + 1) * 100 < pendingRequestsTimeout)
                .ignoreElements()
                .onErrorComplete();
    }

    /**
     * Handle a MutableExecutionContext for Kafka
     * This is not supported since KafkaApiReactor uses NetSocket, so here we only need to throw an exception
     * when the handle method is called
     *
     * @param ctx The execution context containing the request and response information.
     * @return never returns; a RuntimeException is thrown indicating this operation is not supported
     */
    public Completable handle(MutableExecutionContext ctx) {
        // This always throws. Connections enter through handle(NetSocket, KafkaAcceptor).
        throw new RuntimeException(
                new IllegalAccessException("Handle method can't be called on KafkaApiReactor"));
    }

    /**
     * Handles an incoming Kafka NetSocket connection, processing client requests and applying policies.
     * Manages the flow of requests through policies, endpoints, and security checks, ensuring
     * that responses are correctly returned to the client. Handles the lifecycle of the connection,
     * including error handling and socket closure.
     *
     * @param netSocket The incoming connection socket from the client.
     * @return a Completable that completes when the handling is done.
     */
    public Completable handle(NetSocket netSocket, KafkaAcceptor acceptor) {
        ApiLog.trace(api.getId(), log, "Handle netSocket from {} for {}",
                netSocket.remoteAddress(),
                acceptor.brokerDomainPatternEvaluated()
        );

        // Context related variables
        final var kafkaConnectionContext = createKafkaConnectionContext(
                componentProvider,
                netSocket,
                acceptor,
                kafkaReporterService,
                api,
                node,
                configuration
        );

        prepareCommonAttributes(kafkaConnectionContext);

        initTracing(kafkaConnectionContext);

        kafkaConnectionContext.withLogger(log).trace("Creating Kafka server socket");

        // The security chain and the cached ApiVersions endpoint passed here are shared by all
        // connections. Both are set by start().
        final var kafkaServerSocket = KafkaServerSocket.create(
                netSocket,
                componentProvider,
                kafkaSecurityChain,
                kafkaConnectionContext,
                kafkaChannelConfigFactory,
                configuration,
                apiVersionsEndpoint
        );

        // The socket is tracked from here until doFinally removes it, so preStop and
        // drainConnections also see connections that are still being set up.
        kafkaServerSockets.add(kafkaServerSocket);
        kafkaConnectionContext.withLogger(log).trace("Processing Kafka server socket");


        // defer postpones the entrypoint connect chain until subscription. The steps run strictly
        // in sequence: entrypoint connect, client authentication, plan policy chain, policy
        // initialisation, then endpoint selection. A failure at any step skips the rest and lands
        // in the doOnError and onErrorResumeNext below.
        return Completable.defer(
                        () -> apiReactorPolicyChains.executeEntrypointConnect(netSocket, kafkaConnectionContext))
                .compose(ApiLog.<Void>traceOnCompletable(kafkaConnectionContext, log, "executeEntrypointConnect"))
                .andThen(kafkaTracing.wrapAuthentication(kafkaConnectionContext, kafkaServerSocket.authenticate()))
                .compose(ApiLog.<Void>traceOnCompletable(kafkaConnectionContext, log, "authenticate"))
                .andThen(apiReactorPolicyChains
                        .createPlanPolicyChain(kafkaConnectionContext)
                        .compose(ApiLog.<Void>traceOnCompletable(kafkaConnectionContext, log, "createPlanPolicyChain")))
                .andThen(apiReactorPolicyChains
                        .initializePolicies(kafkaConnectionContext)
                        .compose(ApiLog.<Void>traceOnCompletable(kafkaConnectionContext, log, "initializePolicies")))
                .andThen(kafkaEndpointManager.next(kafkaConnectionContext)
                        // An endpoint may first learn what the session's broker host names (a virtual cluster's broker ids).
                        .flatMap(endpoint -> endpoint.beforeBootstrap(kafkaConnectionContext).andThen(Single.just(endpoint)))
                        .flatMapCompletable(endpoint -> {
                    // When the endpoint answers bootstrap itself, no broker client is created for
                    // this connection. Errors on this path are handled here and never reach the
                    // outer handlers. The error is first recorded for the root span. A
                    // KafkaException then skips handleError, so on this path it is neither
                    // reported nor answered. Any other error goes through handleError, and a
                    // failure of handleError is swallowed. The socket is closed in every case.
                    var bootstrapExchange = endpoint.handleBootstrap(kafkaConnectionContext, kafkaServerSocket);
                    if (bootstrapExchange.isPresent()) {
                        kafkaConnectionContext.withLogger(log).debug("Handling endpoint-managed bootstrap");
                        return bootstrapExchange.get().onErrorResumeNext(bootstrapError -> {
                            // This error never reaches the outer doOnError, so the tracing error
                            // and span attributes are recorded here instead.
                            recordTracingError(bootstrapError, kafkaConnectionContext);
                            Completable answered;
                            if (bootstrapError instanceof KafkaException) {
                                answered = Completable.complete();
                            } else {
                                answered = handleError(kafkaServerSocket, kafkaConnectionContext, bootstrapError)
                                        .onErrorComplete();
                            }
                            return answered.andThen(kafkaServerSocket.close());
                        });
                    }

                    // Each connection gets one client, wired to the endpoint's broker resolver.
                    // The "Broker connect" span wraps connectAndAuthenticate. It is tagged with
                    // the evaluated broker hostname and the local port the client connected to.
                    return kafkaClientFactory
                            .create(kafkaEndpointManager, kafkaConnectionContext, endpoint.brokerResolver())
                            .compose(ApiLog.<KafkaClient>traceOnSingle(
                                    kafkaConnectionContext, log, "kafkaClientFactory.create"))
                            .flatMapCompletable(client -> traceSingle(
                                            kafkaConnectionContext, "Broker connect",
                                            Map.of("server.address", acceptor.brokerDomainPatternEvaluated(),
                                                    "server.port", String.valueOf(netSocket.localAddress().port())),
                                            SpanKind.CLIENT,
                                            client.connectAndAuthenticate(
                                                    kafkaConnectionContext, kafkaServerSocket, configuration))
                                    .compose(ApiLog.<KafkaClientSocket>traceOnSingle(
                                            kafkaConnectionContext, log, "connectAndAuthenticate"))
                                    .flatMapCompletable(kafkaClientSocket -> {
                                        installTopicLookup(kafkaConnectionContext, endpoint);
                                        // The established connection is reported once: immediately, unless the
                                        // report is deferred (only authenticated plans), in which case it fires on
                                        // the first request or at teardown. The optional gauge is opened at the
                                        // same moment.
                                        var connectionReported = new AtomicBoolean();
                                        // compareAndSet is what keeps the report to a single one
                                        // across threads. Whichever of the immediate call,
                                        // doOnNext or doFinally gets here first does the report,
                                        // and later calls do nothing.
                                        Runnable reportEstablished = () -> {
                                            if (connectionReported.compareAndSet(false, true)) {
                                                connectionMetricsReporter.reportConnected(kafkaConnectionContext, kafkaServerSocket);
                                                if (activeConnectionsGauge != null) {
                                                    activeConnectionsGauge.connectionOpened(kafkaConnectionContext);
                                                }
                                            }
                                        };
                                        if (!deferConnectionReport) {
                                            reportEstablished.run();
                                        }

                                        // The two flows run concurrently. Client requests pass
                                        // through the request chain to the endpoint, and broker
                                        // responses pass through the response chain back to the
                                        // client. concatMapCompletable handles one request at a
                                        // time, in arrival order, and takes the next one only
                                        // after handleClientRequest for the previous one
                                        // completes. When the client stream completes, the
                                        // broker-side socket is closed. A per-element error goes
                                        // to handleError. The stream fails only if handleError
                                        // itself fails, which happens for a KafkaException after
                                        // its answer or for an internal error.
                                        return Completable.mergeArray(
                                                kafkaServerSocket
                                                        .toFlowable()
                                                        .doOnNext(ctx -> reportEstablished.run())
                                                        .concatMapCompletable(execCtx -> TopicIdentityResolver
                                                                .resolve(execCtx)
                                                                .andThen(apiReactorPolicyChains.executeRequest(execCtx))
                                                                .concatMapCompletable(ctx -> endpoint.handleClientRequest(
                                                                        ctx,
                                                                        kafkaClientSocket,
                                                                        kafkaServerSocket
                                                                ))
                                                                .doOnError(
                                                                        error -> kafkaTracing.endPerRequestSpan(execCtx, error))
                                                                .onErrorResumeNext(error -> handleError(
                                                                        kafkaServerSocket, kafkaConnectionContext, error))
                                                        )
                                                        .andThen(Completable.defer(kafkaClientSocket::close)),
                                                kafkaClientSocket
                                                        .toFlowable()
                                                        .concatMapCompletable(execCtx -> apiReactorPolicyChains
                                                                .executeResponse(execCtx)
                                                                .concatMapCompletable(kafkaServerSocket::write)
                                                                .onErrorResumeNext(error -> handleError(
                                                                        kafkaServerSocket, kafkaConnectionContext, error))))
                                                .doFinally(reportEstablished::run);
                                    })
                                    .doFinally(() -> client
                                            .disconnect(kafkaConnectionContext)
                                            .onErrorComplete()
                                            .subscribe())
                                    .onErrorResumeNext(error -> {
                                        // Reached when client creation, broker connection or
                                        // authentication, or either stream fails. A KafkaException
                                        // is not passed to handleError here; any other error is.
                                        // Next the client is disconnected and the server socket
                                        // closed. concatArrayDelayError still closes the socket
                                        // when disconnect fails, and the combined error is
                                        // swallowed. The error is logged when this closing step is
                                        // subscribed. This error never reaches the outer
                                        // doOnError either, so it is recorded for tracing here.
                                        recordTracingError(error, kafkaConnectionContext);
                                        Completable handler = (error instanceof KafkaException)
                                                ? Completable.complete()
                                                : handleError(kafkaServerSocket, kafkaConnectionContext, error)
                                                .onErrorComplete();

                                        return handler.andThen(Completable.defer(() -> Completable.concatArrayDelayError(
                                                client.disconnect(kafkaConnectionContext), kafkaServerSocket.close()
                                        )).onErrorComplete()
                                                .doOnSubscribe(ignore -> kafkaConnectionContext
                                                        .withLogger(log)
                                                        .error("An error occurred. Closing socket for api {}", api.getName(), error)));
                                    }));
                }))
                .doOnError(error -> recordTracingError(error, kafkaConnectionContext))
                .onErrorResumeNext(error -> {
                    return handleError(kafkaServerSocket, kafkaConnectionContext, error)
                            .onErrorComplete()
                            .andThen(kafkaServerSocket.close());
                })
                .doOnSubscribe(disposable -> startRootSpan(kafkaConnectionContext, netSocket))
                .doFinally(() -> {
                    connectionMetricsReporter.reportDisconnected(kafkaConnectionContext, kafkaServerSocket);
                    endRootSpan(kafkaConnectionContext);
                    if (activeConnectionsGauge != null) {
                        activeConnectionsGauge.connectionClosed(kafkaConnectionContext);
                    }
                    this.kafkaServerSockets.remove(kafkaServerSocket);
                })
                .compose(ApiLog.<Void>traceOnCompletable(kafkaConnectionContext, log, "handle socket"));
    }

    /**
     * A plain connection whose endpoint the gate serves looks the topic ids it carries up at the backend: with the
     * client's SASL credentials when it relays them to the broker, else over the lookup's own connection. A virtual
     * cluster installs its own lookup.
     */
    private void installTopicLookup(KafkaConnectionContextInternal ctx, ManagedEndpoint endpoint) {
        if (isVirtualClusterBacked() || metadataGate.ttlMsFor(ctx, endpoint) <= 0) {
            return;
        }
        DelegateSaslCredentials credentials = ctx.getInternalAttribute(ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS);
        ctx.setInternalAttribute(ATTR_KAFKA_TOPIC_LOOKUP, credentials == null
                ? topicLookup.target(endpoint.endpointName(), endpoint)
                : topicLookup.delegateTarget(endpoint.endpointName(), endpoint, ctx.principal().toString(), credentials));
    }

    /**
     * Initializes OpenTelemetry tracing on the connection context if tracing is enabled.
     * Creates a {@link Tracer} bound to a new duplicated Vert.x context.
     *
     * @param ctx the connection context
     */
    private void initTracing(KafkaConnectionContextInternal ctx) {
        if (!kafkaTracingConfig.isEnabled()) {
            return;
        }
        var vertx = componentProvider.getComponent(Vertx.class);
        // Each connection gets a new duplicated context with its own context-local data. Tracing
        // state is therefore not shared between connections on the same event loop.
        var vertxContext = VertxContext.createNewDuplicatedContext(vertx.getOrCreateContext().getDelegate());
        var tracer = new Tracer(vertxContext, kafkaTracingConfig.tracingContext().opentelemetryTracer());
        ctx.tracer(tracer);
    }

    /**
     * Starts the root "Kafka connection" span for this connection.
     * Must be called after {@link #initTracing} and during {@code doOnSubscribe}.
     *
     * @param ctx        the connection context
     * @param netSocket  the incoming net socket (used for peer attributes)
     */
    private void startRootSpan(KafkaConnectionContextInternal ctx, NetSocket netSocket) {
        if (!kafkaTracingConfig.isEnabled()) {
            return;
        }
        var rootSpan = ctx.getTracer().startRootSpanFrom(InternalRequest.builder()
                .name("Kafka connection")
                .spanKind(SpanKind.SERVER)
                .attributes(Map.of(
                        "messaging.system", "kafka",
                        "gravitee.api.id", api.getId(),
                        "network.peer.address", netSocket.remoteAddress() != null ? netSocket.remoteAddress().host() : "unknown",
                        "network.peer.port", netSocket.remoteAddress() != null ? String.valueOf(netSocket.remoteAddress().port()) : "0"
                ))
                .build());
        // The span is stored on the context. traceSingle and traceCompletable use it as parent,
        // and endRootSpan and addErrorSpanAttributes look it up.
        ctx.setInternalAttribute("analytics.tracing.root.span", rootSpan);
    }

    /**
     * Ends the root "Kafka connection" span, on error when an error was recorded on the context.
     * Must be called in {@code doFinally}.
     */
    private void endRootSpan(KafkaConnectionContextInternal ctx) {
        if (!kafkaTracingConfig.isEnabled()) {
            return;
        }
        Span rootSpan = ctx.getInternalAttribute("analytics.tracing.root.span");
        if (rootSpan == null) {
            return;
        }
        // Guard against the same span being ended twice.
        Object alreadyEnded = ctx.getInternalAttribute("tracing.root-span.ended");
        if (Boolean.TRUE.equals(alreadyEnded)) {
            return;
        }
        ctx.setInternalAttribute("tracing.root-span.ended", Boolean.TRUE);
        // This attribute is set by the error handlers in handle(). Without it, the span ends
        // normally.
        Throwable error = ctx.getInternalAttribute("message.tracing.error");
        if (error != null) {
            ctx.getTracer().endOnError(rootSpan, error.getMessage());
        } else {
            ctx.getTracer().end(rootSpan);
        }
    }

    /**
     * Wraps a Completable with a tracing child span.
     * Span lifecycle tied to subscription: started on subscribe, ended on complete/error.
     *
     * @param ctx      the connection context
     * @param spanName the span name
     * @param upstream the completable to wrap
     * @return instrumented completable (or the original if tracing is disabled)
     */
    private Completable traceCompletable(KafkaConnectionContextInternal ctx, String spanName, Completable upstream) {
        if (!kafkaTracingConfig.isEnabled()) {
            return upstream;
        }
        // The span is keyed by name, for example "tracing.span.Broker connect", so the terminal
        // callbacks find the span started on subscribe. It is removed once ended, so a single span
        // is never ended twice.
        final String spanAttrKey = "tracing.span." + spanName;
        return upstream
                .doOnSubscribe(d -> {
                    Span parent = ctx.getInternalAttribute("analytics.tracing.root.span");
                    Span span = ctx.getTracer().startSpanWithParentFrom(parent, InternalRequest.builder()
                            .name(spanName)
                            .build());
                    ctx.setInternalAttribute(spanAttrKey, span);
                })
                .doOnComplete(() -> {
                    Span span = ctx.getInternalAttribute(spanAttrKey);
                    if (span != null) {
                        ctx.getTracer().end(span);
                        ctx.removeInternalAttribute(spanAttrKey);
                    }
                })
                .doOnError(t -> {
                    Span span = ctx.getInternalAttribute(spanAttrKey);
                    if (span != null) {
                        ctx.getTracer().endOnError(span, t.getMessage());
                        ctx.removeInternalAttribute(spanAttrKey);
                    }
                });
    }

    /**
     * Wraps a Single with a tracing child span.
     * Span lifecycle tied to subscription: started on subscribe, ended on success/error.
     *
     * @param ctx        the connection context
     * @param spanName   the span name
     * @param attributes attributes to add to the span
     * @param upstream   the single to wrap
     * @param <T>        the value type
     * @return instrumented single (or the original if tracing is disabled)
     */
    private <T> Single<T> traceSingle(KafkaConnectionContextInternal ctx, String spanName,
                                      Map<String, String> attributes, SpanKind spanKind, Single<T> upstream) {
        if (!kafkaTracingConfig.isEnabled()) {
            return upstream;
        }
        // The key follows the same scheme as traceCompletable. The span also carries the given
        // attributes and kind, which is CLIENT for the broker connection.
        final String spanAttrKey = "tracing.span." + spanName;
        return upstream
                .doOnSubscribe(d -> {
                    Span parent = ctx.getInternalAttribute("analytics.tracing.root.span");
                    Span span = ctx.getTracer().startSpanWithParentFrom(parent, InternalRequest.builder()
                            .name(spanName)
                            .attributes(attributes)
                            .spanKind(spanKind)
                            .build()
                    );
                    ctx.setInternalAttribute(spanAttrKey, span);
                })
                .doOnSuccess(result -> {
                    Span span = ctx.getInternalAttribute(spanAttrKey);
                    if (span != null) {
                        ctx.getTracer().end(span);
                        ctx.removeInternalAttribute(spanAttrKey);
                    }
                })
                .doOnError(t -> {
                    Span span = ctx.getInternalAttribute(spanAttrKey);
                    if (span != null) {
                        ctx.getTracer().endOnError(span, t.getMessage());
                        ctx.removeInternalAttribute(spanAttrKey);
                    }
                });
    }

    /**
     * Creates a new KafkaConnectionContext for the given NetSocket and acceptor.
     * Initializes the connection context with necessary attributes, including the NetSocket, topic identity registry,
     * reporter, API, node, and configuration.
     *
     * @param componentProvider   the component provider for dependency injection.
     * @param netSocket           the NetSocket representing the client connection.
     * @param acceptor            the KafkaAcceptor associated with this connection.
     * @param kafkaReporterService the Kafka reporter service for logging and reporting.
     * @param api                 the NativeApi associated with this connection.
     * @param node                the Node instance handling this connection.
     * @param configuration       the configuration for the connection context.
     * @return a KafkaConnectionContextInternal representing the connection context.
     */
    private KafkaConnectionContextInternal createKafkaConnectionContext(
            ComponentProvider componentProvider,
            NetSocket netSocket,
            KafkaAcceptor acceptor,
            KafkaReporterService kafkaReporterService,
            NativeApi api,
            Node node,
            Configuration configuration) {
        DefaultKafkaConnectionContext defaultKafkaConnectionContext = new DefaultKafkaConnectionContext(
                componentProvider,
                netSocket,
                topicIdentityRegistry,
                kafkaReporterService,
                api,
                node,
                configuration
        );

        defaultKafkaConnectionContext.setAttribute("gravitee.attribute.api", this.api.getId());

        // This is a copy. The per-connection SubscriptionTemplateVariableProvider is bound to this
        // context, and adding it to the shared list would make that list grow with every
        // connection.
        final List<TemplateVariableProvider> connectionCtxTemplateVariableProviders =
                new ArrayList<>(this.ctxTemplateVariableProviders);

        SubscriptionService subscriptionService = componentProvider.getComponent(SubscriptionService.class);
        connectionCtxTemplateVariableProviders.add(
                new SubscriptionTemplateVariableProvider(subscriptionService, defaultKafkaConnectionContext));

        defaultKafkaConnectionContext.templateVariableProviders(connectionCtxTemplateVariableProviders);

        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_ACCEPTOR, acceptor);
        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_INTERNAL_METADATA_GATE, metadataGate);
        // This is the SNI server name indicated by the client. The acceptor derives the broker id
        // and cluster index below from it.
        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_HOST, netSocket.indicatedServerName());
        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_PORT, netSocket.localAddress().port());
        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_BROKER_ID, acceptor.brokerId(netSocket.indicatedServerName()));

        var clusterIndex = acceptor.clusterIndex(netSocket.indicatedServerName());
        // The SNI cluster index attribute is set only when the acceptor resolves one.
        clusterIndex.ifPresent(ci -> defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_SNI_CLUSTER_INDEX, ci));

        // This value is set by start() and is null on a reactor that has not started.
        defaultKafkaConnectionContext.setInternalAttribute(
                ATTR_KAFKA_POLICY_CHAINS,
                apiReactorPolicyChains
        );

        // Code holding only the connection context can route a request error through handleError,
        // bound to this connection.
        defaultKafkaConnectionContext.setInternalAttribute(ATTR_KAFKA_REQUEST_ERROR_HANDLER,
                (KafkaRequestErrorHandler) (socket, error) ->
                        handleError(socket, defaultKafkaConnectionContext, error));
        return defaultKafkaConnectionContext;
    }

    /**
     * Handles errors during request processing by reporting and logging the failure and, when possible,
     * sending an appropriate response to the client.
     * Policy interruptions are answered and complete. A {@link KafkaException} is answered with
     * {@code UNKNOWN_SERVER_ERROR} and then propagated. Other internal errors are propagated without a
     * response; the remaining failures are logged and complete.
     *
     * @param kafkaServerSocket   the socket representing the server connection.
     * @param connectionCtx the connection context
     * @param throwable     the exception that occurred during request processing.
     * @return a Completable that completes when the error handling is done.
     */
    private Completable handleError(KafkaServerSocket kafkaServerSocket,
                                    KafkaConnectionContextInternal connectionCtx,
                                    Throwable throwable) {
        // Classification and metric reporting happen before the switch. Every failure is therefore
        // reported once here, whichever branch then handles it. Only policy interruptions (NONE)
        // stay unreported.
        final FailureClassification classification = classify(throwable);
        reportFailureMetric(classification.report(), connectionCtx, kafkaServerSocket, throwable);

        switch (throwable) {
            case KafkaInterruptionFailureException kife -> {
                var ctx = kife.getContext();
                if (log.isTraceEnabled()) {
                    ctx.withLogger(log)
                            .trace("Interruption failure detected on request {} {}", ctx.apiKey(), ctx.dumpForDebugging(),
                                    throwable);
                } else {
                    ctx.withLogger(log).debug("Interruption failure detected on request {}", ctx.apiKey(), kife);
                }
                KafkaResponseInternal errorResponse = (KafkaResponseInternal)
                        KafkaResponseInternal.createErrorResponse(ctx.request(), kife);

                // When no error response is produced, nothing is written and the failure counts as
                // handled.
                if (errorResponse == null) {
                    return Completable.complete();
                }

                ctx.response(errorResponse);
                return kafkaServerSocket.write(ctx);
            }
            // An interruption carries the response to send; it is written to the client and the
            // handling completes normally.
            case KafkaInterruptionException kie -> {
                var ctx = kie.getContext();
                if (log.isTraceEnabled()) {
                    ctx.withLogger(log)
                            .trace("Interruption detected on request {} {}", ctx.apiKey(), ctx.dumpForDebugging());
                } else {
                    ctx.withLogger(log).debug("Interruption detected on request {}", ctx.apiKey());
                }
                ctx.response((KafkaResponseInternal) KafkaResponseInternal.createResponse(ctx.request(), kie.getResponse()));
                return kafkaServerSocket.write(ctx);
            }
            // The client receives UNKNOWN_SERVER_ERROR for this request. The original error is
            // then re-emitted so the caller still sees the failure.
            case KafkaException ke -> {
                var ctx = ke.getContext();
                if (log.isTraceEnabled()) {
                    ctx.withLogger(log)
                            .trace("An error occurred while processing request {} {}", ctx.apiKey(), ctx.dumpForDebugging(),
                                    throwable);
                } else {
                    ctx.withLogger(log).debug("An error occurred while processing request {}", ctx.apiKey(), throwable);
                }
                // Broker failures are logged so the dropped connection can be diagnosed.
                if (classification.tracing() == KafkaTracingError.BROKER_ERROR) {
                    logConnectionFailure(classification.tracing(), throwable);
                }
                var nativeInterruptionFailureException = new KafkaInterruptionFailureException(
                        Errors.UNKNOWN_SERVER_ERROR, ke.getContext());
                ctx.response((KafkaResponseInternal) KafkaResponseInternal.createErrorResponse(ctx.request(),
                        nativeInterruptionFailureException));
                return kafkaServerSocket.write(ctx)
                        .andThen(Completable.error(throwable));
            }
            // These errors carry no request context. INTERNAL ones propagate unanswered. The rest
            // are logged by origin and complete normally: authentication, no endpoint, entrypoint
            // rejection and upstream broker failures. The callers in handle() then close the
            // socket.
            default -> {
                if (classification.report() == FailureReport.INTERNAL) {
                    // The socket is not closed here; the caller decides the outcome from the propagated error.
                    ApiLog.error(api.getId(), log,
                            "An unexpected internal error occurred. Unable to return proper response to the downstream client",
                            throwable);
                    return Completable.error(throwable);
                }

                logConnectionFailure(classification.tracing(), throwable);
                return Completable.complete();
            }
        }
    }

    /**
     * Logs a failure that ended the downstream exchange, with the most specific cause message.
     *
     * @param origin    generic error of the failure (see {@link KafkaTracingError})
     * @param throwable gateway-visible failure
     */
    private void logConnectionFailure(KafkaTracingError origin, Throwable throwable) {
        // The innermost cause, or the throwable itself when there is none, supplies the message.
        // That message may be null.
        String cause = NestedExceptionUtils.getMostSpecificCause(throwable).getMessage();
        switch (origin) {
            case BROKER_ERROR -> ApiLog.warn(api.getId(), log, brokerFailureMessage(throwable, cause));
            case AUTHENTICATION_FAILURE -> {
                if (throwable instanceof KafkaServerAuthenticationException ksae
                        && ksae.getContext() != null) {
                    // Log with the connection context when the failure carries one.
                    ksae.getContext().withLogger(log).warn("Client authentication failed: {}", cause);
                } else {
                    ApiLog.warn(api.getId(), log, "Client authentication failed: " + cause);
                }
            }
            case NO_ENDPOINT ->
                ApiLog.warn(api.getId(), log, "No Kafka endpoint for request: " + cause);
            case POLICY_FAILURE, POLICY_INTERRUPTION, INTERNAL ->
                ApiLog.warn(api.getId(), log, "Connection failure: " + cause);
            // ENTRYPOINT_CONNECT_REJECTION and any other origin not listed above are not logged
            // here.
            default -> {
                // Nothing to log for other origins.
            }
        }
    }

    /** Log message for a failure of the upstream broker. */
    private static String brokerFailureMessage(Throwable throwable, String cause) {
        // For a KafkaException classified as a broker error, the message falls to the generic
        // "Upstream broker failure".
        return switch (throwable) {
            case KafkaClientAuthenticationException ignored ->
                    "Upstream broker authentication failed: " + cause;
            case SaslAuthenticationException ignored ->
                    "Upstream broker SASL authentication failed: " + cause;
            default -> "Upstream broker failure: " + cause;
        };
    }

    /**
     * Whether the failure is the upstream connection not being established, or its most specific cause is a
     * {@link TimeoutException}.
     */
    private static boolean isUpstreamConnectivityFailure(Throwable throwable) {
        // This is broader than the establishment check, because a TimeoutException as most
        // specific cause also counts. It is used only as the last guarded case in classify.
        return isUpstreamConnectionEstablishmentFailure(throwable)
                || NestedExceptionUtils.getMostSpecificCause(throwable) instanceof TimeoutException;
    }

    /**
     * Whether the failure is the upstream connection not being established at all (refused,
     * unroutable, unresolvable target).
     */
    private static boolean isUpstreamConnectionEstablishmentFailure(Throwable throwable) {
        // Only the most specific cause is inspected, so a ConnectException wrapped in any number
        // of exceptions still matches.
        Throwable rootCause = NestedExceptionUtils.getMostSpecificCause(throwable);
        return rootCause instanceof ConnectException
                || rootCause instanceof NoRouteToHostException
                || rootCause instanceof UnknownHostException
                || rootCause instanceof UnresolvedAddressException;
    }

    /** Records the error that ends the connection, for the root span's end and on the span itself. */
    private void recordTracingError(Throwable error, KafkaConnectionContextInternal ctx) {
        ctx.setInternalAttribute("message.tracing.error", error);
        addErrorSpanAttributes(error, ctx);
    }

    /**
     * Decorates the active root span with the classified details of an error so the
     * rejection source is visible on the trace itself. Gated on tracing being enabled so
     * non-tracing deployments never reach the span lookup.
     *
     * @param throwable    the error that occurred
     * @param fallbackCtx  connection context used when the throwable does not carry one
     */
    private void addErrorSpanAttributes(Throwable throwable, KafkaConnectionContextInternal fallbackCtx) {
        if (!kafkaTracingConfig.isEnabled()) {
            return;
        }
        // For a KafkaException, the request context leads to its connection context. A
        // KafkaException without a context records nothing, even though fallbackCtx is available.
        // A KafkaServerAuthenticationException uses its own context, and everything else uses
        // fallbackCtx.
        KafkaConnectionContextInternal ctx = switch (throwable) {
            case KafkaException ke ->
                ke.getContext() != null ? (KafkaConnectionContextInternal) ke.getContext().connectionContext() : null;
            case KafkaServerAuthenticationException ksae -> ksae.getContext();
            default -> fallbackCtx;
        };
        if (ctx == null) {
            return;
        }
        Span rootSpan = ctx.getInternalAttribute("analytics.tracing.root.span");
        if (rootSpan == null) {
            return;
        }

        // For example, a KafkaException with a ConnectException root cause gets the outer class
        // name as error.type. Its origin and recommendation come from BROKER_ERROR.
        KafkaTracingError errorInfo = classifyError(throwable);
        rootSpan.withAttribute("error.type", throwable.getClass().getSimpleName());
        rootSpan.withAttribute("gravitee.error.origin", errorInfo.origin());
        rootSpan.withAttribute("gravitee.error.recommendation", errorInfo.recommendation());
    }

    /**
     * Classifies a failure: which metric stream reports it and which tracing error describes it.
     *
     * @param throwable error to classify
     */
    private static FailureClassification classify(Throwable throwable) {
        // Case order matters here. The guarded connection-establishment case comes before the
        // KafkaException case, so a KafkaException whose most specific cause is a ConnectException
        // counts as an upstream broker failure rather than a session error. The timeout case comes
        // after all the typed cases. A KafkaException or KafkaServerAuthenticationException caused
        // by a TimeoutException therefore keeps its typed classification, and only otherwise
        // unmatched throwables reach the timeout check. Anything left over is INTERNAL, which
        // handleError propagates without answering the client.
        return switch (throwable) {
            case KafkaInterruptionFailureException ignored -> new FailureClassification(
                    FailureReport.NONE, KafkaTracingError.POLICY_FAILURE);
            case KafkaInterruptionException ignored -> new FailureClassification(
                    FailureReport.NONE, KafkaTracingError.POLICY_INTERRUPTION);
            // A failed upstream connection establishment is checked before the generic KafkaException case.
            case Throwable t when isUpstreamConnectionEstablishmentFailure(t) -> new FailureClassification(
                    FailureReport.CONNECTION_UPSTREAM, KafkaTracingError.BROKER_ERROR);
            case KafkaException ignored -> new FailureClassification(
                    FailureReport.SESSION, KafkaTracingError.INTERNAL);
            case KafkaServerAuthenticationException ignored -> new FailureClassification(
                    FailureReport.CONNECTION_DOWNSTREAM, KafkaTracingError.AUTHENTICATION_FAILURE);
            case KafkaNoApiEndpointFoundException ignored -> new FailureClassification(
                    FailureReport.CONNECTION_UPSTREAM, KafkaTracingError.NO_ENDPOINT);
            case InterruptConnectionException ignored -> new FailureClassification(
                    FailureReport.CONNECTION_DOWNSTREAM, KafkaTracingError.ENTRYPOINT_CONNECT_REJECTION);
            case KafkaClientAuthenticationException ignored -> new FailureClassification(
                    FailureReport.CONNECTION_UPSTREAM, KafkaTracingError.BROKER_ERROR);
            case SaslAuthenticationException ignored -> new FailureClassification(
                    FailureReport.CONNECTION_UPSTREAM, KafkaTracingError.BROKER_ERROR);
            // Other connectivity failures towards the upstream broker (e.g. timeouts).
            case Throwable upstream when isUpstreamConnectivityFailure(upstream) -> new FailureClassification(
                    FailureReport.CONNECTION_UPSTREAM, KafkaTracingError.BROKER_ERROR);
            default -> new FailureClassification(FailureReport.INTERNAL, KafkaTracingError.INTERNAL);
        };
    }

    /** Reports a classified failure to its metric stream; answered failures stay silent. */
    private void reportFailureMetric(FailureReport report, KafkaConnectionContextInternal connCtx,
                                     KafkaServerSocket socket, Throwable throwable) {
        switch (report) {
            case SESSION -> connectionMetricsReporter.reportSessionError(connCtx, socket, throwable, true);
            case INTERNAL -> connectionMetricsReporter.reportInternalError(connCtx, socket, throwable, true);
            case CONNECTION_DOWNSTREAM ->
                connectionMetricsReporter.reportConnectionError(connCtx, socket, throwable, FailureSide.DOWNSTREAM, true);
            case CONNECTION_UPSTREAM ->
                connectionMetricsReporter.reportConnectionError(connCtx, socket, throwable, FailureSide.UPSTREAM, true);
            case NONE -> {
                // Answered failures (policy interruptions) are not reported.
            }
        }
    }

    /**
     * Returns the tracing error of the {@link #classify} result.
     */
    private static KafkaTracingError classifyError(Throwable throwable) {
        return classify(throwable).tracing();
    }

    /**
     * Result of {@link #classify}: the metric stream reporting the failure and its tracing error.
     */
    private record FailureClassification(
        FailureReport report,
        KafkaTracingError tracing) {
    }

    /** Which gateway metric stream a failure belongs in. */
    private enum FailureReport {
        NONE,
        SESSION,
        INTERNAL,
        CONNECTION_DOWNSTREAM,
        CONNECTION_UPSTREAM
    }

    protected void prepareCommonAttributes(KafkaConnectionContextInternal ctx) {
        // Api metadata
        ctx.setAttribute("gravitee.attribute.api", api.getId());
        ctx.setAttribute("gravitee.attribute.api.name", api.getName());
        ctx.setAttribute("gravitee.attribute.api.deployed-at", api.getDeployedAt() != null ? api.getDeployedAt().getTime() : null);
        ctx.setAttribute("gravitee.attribute.organization", api.getOrganizationId());
        ctx.setAttribute("gravitee.attribute.environment", api.getEnvironmentId());
    }

    /**
     * Drain connections received before the provided timestamp.
     *
     * @param drainAt begin instant.
     */
    protected void drainConnections(Long drainAt) {
        // A negative drainAt is ignored. Only connections with connectionTimestamp <= drainAt are
        // paused and put in a snapshot set. For example, with drainAt 1000 a socket opened at 900
        // is drained and one opened at 1100 is kept. Connections opened after this call are not
        // affected. After the same wait as preStop, up to pendingRequestsTimeout, each drained
        // socket is closed and close errors are swallowed.
        if (drainAt >= 0) {
            log.info("Start draining connections.");
            Set<KafkaServerSocket> drainingSockets = new HashSet<>();
            this.kafkaServerSockets.forEach(kafkaServerSocket -> {
                if (kafkaServerSocket.connectionTimestamp() <= drainAt) {
                    kafkaServerSocket.pause();
                    drainingSockets.add(kafkaServerSocket);
                }
            });
            log.info("{} connections to drain.", drainingSockets.size());
            waitPendingRequests(drainingSockets)
                    .andThen(Flowable
                            .fromIterable(drainingSockets)
                            .flatMapCompletable(kafkaServerSocket -> kafkaServerSocket.close().onErrorComplete()))
                    .subscribe(() -> log.info("Connection drain completed."));
        }
    }
}
