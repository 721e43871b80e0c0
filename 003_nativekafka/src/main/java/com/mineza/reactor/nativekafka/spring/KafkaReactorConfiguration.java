/*
 * Wires the native Kafka gateway into the Spring context. Most beans here are registered only when
 * KafkaEnabledCondition matches, meaning kafka.enabled is true; an absent property counts as
 * false. The client factory, the policy factory manager and the channel config factory are
 * registered either way. Accepted sockets pass from the server manager to the dispatcher, which
 * finds their API through the acceptor resolver using the routing mode read from the environment.
 * The server manager's connection limit feeds both the capacity gauges and the readiness probe,
 * and the API reactor factory gathers the policy, client, reporting and tracing beans.
 */
package com.mineza.reactor.nativekafka.spring;

import com.mineza.reactor.nativekafka.DefaultKafkaSocketDispatcher;
import com.mineza.reactor.nativekafka.KafkaApiReactorFactory;
import com.mineza.reactor.nativekafka.acceptors.DefaultKafkaAcceptorResolver;
import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptorResolver;
import com.mineza.reactor.nativekafka.client.KafkaClientFactory;
import com.mineza.reactor.nativekafka.core.condition.KafkaExpressionLanguageMessageConditionFilter;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.policy.KafkaPolicyFactory;
import com.mineza.reactor.nativekafka.probe.KafkaCapacityMetrics;
import com.mineza.reactor.nativekafka.probe.KafkaProbeSettingsValidator;
import com.mineza.reactor.nativekafka.probe.KafkaReadinessProbe;
import com.mineza.reactor.nativekafka.probe.KafkaReadinessSettings;
import com.mineza.reactor.nativekafka.probe.KafkaServerProbe;
import com.mineza.reactor.nativekafka.alert.KafkaWindowAlertEmitter;
import com.mineza.reactor.nativekafka.reporter.DefaultKafkaReporterService;
import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;
import com.mineza.reactor.nativekafka.server.KafkaConnectionLimit;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;
import com.mineza.reactor.nativekafka.server.KafkaServerFactory;
import com.mineza.reactor.nativekafka.server.KafkaServerManager;
import com.mineza.reactor.nativekafka.server.KafkaVerticleService;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerChannelConfigFactory;
import com.mineza.reactor.nativekafka.tracing.KafkaTracingConfig;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupClusterStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;

import io.gravitee.common.event.EventManager;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.core.condition.ExpressionLanguageConditionFilter;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.reactor.TcpSocketDispatcher;
import io.gravitee.gateway.reactor.handler.ReactorHandlerRegistry;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.certificate.KeyStoreLoaderFactoryRegistry;
import io.gravitee.node.api.certificate.KeyStoreLoaderOptions;
import io.gravitee.node.api.certificate.TrustStoreLoaderOptions;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.healthcheck.ProbeManager;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.vertx.micrometer.backends.BackendRegistries;
import io.vertx.rxjava3.core.Vertx;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

@Configuration
public class KafkaReactorConfiguration {

  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaServerFactory kafkaServerFactory(
    Vertx vertx,
    Environment environment,
    KeyStoreLoaderFactoryRegistry<KeyStoreLoaderOptions> keyStoreLoaderFactoryRegistry,
    KeyStoreLoaderFactoryRegistry<TrustStoreLoaderOptions> trustStoreLoaderFactoryRegistry
  ) {
    // Both key store and trust store loader registries are passed in, so TLS material for the
    // Kafka listener can be loaded from either registry.
    return new KafkaServerFactory(vertx, environment, keyStoreLoaderFactoryRegistry, trustStoreLoaderFactoryRegistry);
  }

  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaAcceptorResolver kafkaAcceptorResolver(ReactorHandlerRegistry reactorHandlerRegistry, Environment environment) {
    // The routing mode is read from the environment here and read again for the API reactor
    // factory, so the resolver and the reactors agree only while the environment returns the same
    // value.
    return new DefaultKafkaAcceptorResolver(reactorHandlerRegistry, KafkaRoutingMode.fromEnvironment(environment));
  }

  @Bean("kafkaSocketDispatcher")
  @Conditional(KafkaEnabledCondition.class)
  public TcpSocketDispatcher kafkaSocketDispatcher(KafkaAcceptorResolver kafkaAcceptorResolver) {
    // Named bean, so the server manager can inject this dispatcher by qualifier instead of any
    // other TcpSocketDispatcher in the context.
    return new DefaultKafkaSocketDispatcher(kafkaAcceptorResolver);
  }

  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaServerManager kafkaServerManager(
    KafkaServerFactory kafkaServerFactory,
    @Qualifier("kafkaSocketDispatcher") TcpSocketDispatcher kafkaSocketDispatcher,
    Environment environment
  ) {
    // The limit is resolved from the environment together with the JVM's maximum heap size in
    // bytes from Runtime.maxMemory().
    var connectionLimit = KafkaConnectionLimit.resolve(environment, Runtime.getRuntime().maxMemory());
    var kafkaServerManager = new KafkaServerManager(kafkaServerFactory, kafkaSocketDispatcher, connectionLimit);
    // The capacity gauges, on the gateway's meter registry when it has one.
    var registry = BackendRegistries.getDefaultNow();
    // Gauges are bound only when a limit is set and a Vert.x Micrometer default registry exists;
    // getDefaultNow() returns null without one. The method reference reads the manager's live
    // connection count on each scrape.
    if (connectionLimit.isLimited() && registry != null) {
      KafkaCapacityMetrics.bind(registry, kafkaServerManager::connections, connectionLimit.value());
    }
    return kafkaServerManager;
  }

  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaVerticleService kafkaVerticleService(
    Vertx vertx,
    KafkaServerManager kafkaServerManager,
    io.gravitee.node.api.configuration.Configuration configuration
  ) {
    // The verticle service receives the same server manager bean that owns the listener and the
    // connection count.
    return new KafkaVerticleService(vertx, kafkaServerManager, configuration);
  }

  /**
   * Builds the reactor of each deployed native Kafka API, on the Kafka server this configuration starts.
   */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaApiReactorFactory kafkaApiReactorFactory(
    ApplicationContext applicationContext,
    io.gravitee.node.api.configuration.Configuration configuration,
    Node node,
    @Qualifier("kafkaPolicyFactoryManager") PolicyFactoryManager kafkaPolicyFactoryManager,
    PolicyPluginManager policyPluginManager,
    KafkaClientFactory kafkaClientFactory,
    KafkaServerChannelConfigFactory kafkaChannelConfigFactory,
    KafkaServerManager kafkaServerManager,
    AccessPointManager accessPointManager,
    EventManager eventManager,
    ConnectionDrainManager connectionDrainManager,
    Environment environment,
    KafkaReporterService kafkaReporterService,
    ObjectProvider<TracingContext> tracingContext
  ) {
    // The APIs are traced, every request kind, when the gateway gives a tracing context that is on.
    var tracing = tracingContext.getIfAvailable(TracingContext::noop);
    // getIfAvailable falls back to TracingContext.noop() when no tracing bean exists, and
    // isEnabled() then selects the no-op tracing config.
    return new KafkaApiReactorFactory(
      applicationContext, configuration, node, kafkaPolicyFactoryManager, policyPluginManager, kafkaClientFactory,
      kafkaChannelConfigFactory, kafkaServerManager, accessPointManager, eventManager, kafkaReporterService,
      connectionDrainManager, KafkaRoutingMode.fromEnvironment(environment),
      tracing.isEnabled() ? new KafkaTracingConfig(tracing, Set.of()) : KafkaTracingConfig.noop()
    );
  }

  /**
   * Aggregates the APIs' metrics and reports them every few seconds to the gateway's reporter service, when it has one
   * (with the alert emitter the gateway may give); without, the metrics are dropped.
   */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaReporterService kafkaReporterService(
    ObjectProvider<ReporterService> reporterService,
    ObjectProvider<KafkaWindowAlertEmitter> windowAlertEmitter,
    Node node,
    Environment environment
  ) throws Exception {
    // Without a ReporterService bean, a no-op reporter is returned and nothing is started.
    var reporter = reporterService.getIfAvailable();
    if (reporter == null) {
      return new NoopKafkaReporterService();
    }
    // The dimensions cap comes from the property named by DIMENSIONS_MAX_PROPERTY, read as a Long,
    // and falls back to DIMENSIONS_MAX_DEFAULT when unset.
    var dimensionsMax = environment.getProperty(DefaultKafkaReporterService.DIMENSIONS_MAX_PROPERTY, Long.class, DefaultKafkaReporterService.DIMENSIONS_MAX_DEFAULT);
    var kafkaReporterService = new DefaultKafkaReporterService(reporter, node, dimensionsMax);
    // The alert emitter is attached before start(), so it is already in place when reporting
    // begins.
    windowAlertEmitter.ifAvailable(kafkaReporterService::setWindowAlertEmitter);
    // start() runs inside the bean method, so any exception it throws propagates and fails the
    // context startup.
    kafkaReporterService.start();
    return kafkaReporterService;
  }

  @Bean
  public KafkaClientFactory kafkaClientFactory(Vertx vertx, io.gravitee.node.api.configuration.Configuration configuration) {
    return new KafkaClientFactory(vertx, configuration);
  }

  @Bean("kafkaPolicyFactoryManager")
  public PolicyFactoryManager kafkaPolicyFactoryManager(PolicyPluginFactory policyPluginFactory) {
    // The manager is built for KafkaPolicyFactory with a mutable HashSet copy holding one factory.
    // That factory gets one condition filter for policy conditions and one for message conditions.
    return new PolicyFactoryManager(
      KafkaPolicyFactory.class,
      new HashSet<>(Set.of(new KafkaPolicyFactory(policyPluginFactory, new ExpressionLanguageConditionFilter<>(), new KafkaExpressionLanguageMessageConditionFilter<>())))
    );
  }

  @Bean
  public KafkaServerChannelConfigFactory kafkaChannelConfigFactory(io.gravitee.node.api.configuration.Configuration configuration) {
    return new KafkaServerChannelConfigFactory(configuration);
  }


  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaServerProbe kafkaGatewayProbe(
    final ProbeManager probeManager,
    final ConfigurableEnvironment environment,
    final Vertx vertx
  ) {
    // Probe settings are validated before the probe is built or registered, so invalid settings
    // stop startup before the ProbeManager ever sees the probe.
    KafkaProbeSettingsValidator.check(environment);
    final var probe = new KafkaServerProbe(environment, vertx);
    // The probe is registered with the ProbeManager and also returned, so it is both polled as a
    // probe and injectable as a bean.
    probeManager.register(probe);
    return probe;
  }

  /**
   * The readiness probe of the connection limit, registered with the ProbeManager: active when kafka.readiness.enabled
   * is true and a connection limit is set, else always ready. Invalid readiness settings fail the start.
   */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public KafkaReadinessProbe kafkaReadinessProbe(ProbeManager probeManager, Environment environment, KafkaServerManager kafkaServerManager) {
    var settings = KafkaReadinessSettings.resolve(environment);
    // The limit is read back from the manager, so the probe uses the same value as the manager and
    // the capacity gauges.
    var limit = kafkaServerManager.connectionLimit();
    // The enabled flag is checked first. With readiness disabled and no limit, the inert probe
    // therefore reports the disabled-key reason, not "no connection limit". Only when both
    // conditions hold does the probe read live connections against limit.value().
    var probe = !settings.enabled()
      ? KafkaReadinessProbe.inert(KafkaReadinessSettings.ENABLED_KEY + " is false")
      : !limit.isLimited()
        ? KafkaReadinessProbe.inert("no connection limit")
        : KafkaReadinessProbe.active(kafkaServerManager::connections, limit.value(), settings);
    probeManager.register(probe);
    return probe;
  }

  /**
   * The gateway's ApiVersions of the backend brokers, and the intersections its virtual clusters advertise; the
   * connections of every API look it up as a component.
   */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public ApiVersionsCacheService apiVersionsCacheService(Vertx vertx, io.gravitee.node.api.configuration.Configuration configuration) {
    // Needs Vert.x and the node configuration only; it does not depend on the server manager.
    return new ApiVersionsCacheService(vertx, configuration);
  }

  /** The virtual clusters' producer id sessions, kept in memory for the gateway. */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public ProducerIdSessionStore producerIdSessionStore() {
    // Starts empty with no arguments; as a Spring singleton, one instance is shared by every API
    // in this gateway.
    return new ProducerIdSessionStore();
  }

  /** The backend cluster each consumer group of a virtual cluster is pinned to. */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public GroupClusterStore groupClusterStore() {
    // Created empty; the single shared instance holds the group-to-cluster pinning for all virtual
    // clusters.
    return new GroupClusterStore();
  }

  /** The classic multiplexed group memberships and the group index. */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public GroupMultiplexStore groupMultiplexStore() {
    return new GroupMultiplexStore();
  }

  /** The KIP-848 multiplexed memberships, indexed in the same group index. */
  @Bean
  @Conditional(KafkaEnabledCondition.class)
  public ConsumerGroupMultiplexStore consumerGroupMultiplexStore(GroupMultiplexStore groupMultiplexStore) {
    // Receives the GroupMultiplexStore singleton, so both stores work on the same group index
    // instance.
    return new ConsumerGroupMultiplexStore(groupMultiplexStore);
  }
}
