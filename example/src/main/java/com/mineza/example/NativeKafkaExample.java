package com.mineza.example;

import com.mineza.reactor.nativekafka.KafkaApiReactor;
import com.mineza.reactor.nativekafka.KafkaApiReactorFactory;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;
import com.mineza.reactor.nativekafka.server.KafkaVerticleService;
import com.mineza.reactor.nativekafka.spring.KafkaReactorConfiguration;

import io.gravitee.common.event.DefaultEventManager;
import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpoint;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpointGroup;
import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.gateway.handlers.accesspoint.manager.DefaultAccessPointManager;
import io.gravitee.gateway.policy.PolicyPluginFactory;
import io.gravitee.gateway.reactive.core.connection.DefaultConnectionDrainManager;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.gateway.reactive.handlers.api.v4.security.policy.SecurityPolicyFactory;
import io.gravitee.gateway.reactor.handler.ReactorHandlerRegistry;
import io.gravitee.node.api.DefaultNode;
import io.gravitee.node.api.certificate.KeyStoreLoaderFactoryRegistry;
import io.gravitee.node.api.certificate.KeyStoreLoaderOptions;
import io.gravitee.node.api.certificate.TrustStoreLoaderOptions;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.configuration.EnvironmentConfiguration;
import io.gravitee.node.api.healthcheck.ProbeManager;
import io.gravitee.plugin.policy.PolicyPluginManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.vertx.core.VertxOptions;
import io.vertx.micrometer.MicrometerMetricsFactory;
import io.vertx.micrometer.MicrometerMetricsOptions;
import io.vertx.rxjava3.core.Vertx;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

import stubs.kafka.InMemoryReporter;
import stubs.kafka.KeylessSecurityPolicy;

/**
 * The host's part for the native Kafka proxy: the gateway's beans with the plug-in's KafkaReactorConfiguration, the
 * Kafka server started, and native Kafka APIs deployed and served on localhost over TLS with SNI. Settings (system
 * properties): -Dkafka.port (9092), -Dkafka.bootstrap (a broker's address; unset, a broker runs in this process), and
 * any other kafka.* setting of the gateway. With -Dkafka.routingHostMode.virtualClusterBrokerDomainPattern set, it
 * serves instead one virtual cluster API over two brokers in this process.
 */
public final class NativeKafkaExample implements AutoCloseable {

    /** The gateway's domain: an API with host "orders" answers on orders.kafka.local and broker-{id}-orders.kafka.local. */
    public static final String DOMAIN = "kafka.local";
    /** The gateway setting naming a virtual cluster's brokers; set, the example deploys a virtual cluster API. */
    public static final String VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN = "kafka.routingHostMode.virtualClusterBrokerDomainPattern";

    /** The environment APIs are deployed in. */
    public static final String ENVIRONMENT = "DEFAULT";

    private final AnnotationConfigApplicationContext gateway = new AnnotationConfigApplicationContext();
    private final int port;

    public static void main(String[] args) throws Exception {
        if (System.getProperty(VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN) != null) {
            mainVirtualCluster();
            return;
        }
        String bootstrap = System.getProperty("kafka.bootstrap");
        var broker = bootstrap == null ? new InProcessKafkaBroker(0) : null;
        String brokers = bootstrap == null ? broker.bootstrapServers() : bootstrap;
        var example = new NativeKafkaExample(Map.of());
        boolean byPort = KafkaRoutingMode.fromProperty(System.getProperty(KafkaRoutingMode.PROPERTY_KEY)) == KafkaRoutingMode.PORT;
        var apis = byPort
            // port routing (-Dkafka.routingMode=port): the orders plan on localhost:kafka.port, its broker on the next port
            ? List.of(example.deploy(onPorts(api("localhost", brokers, "key-less"), example.port(), example.port() + 1, example.port() + 1)))
            : List.of(example.deploy(api("orders", brokers, "key-less")), example.deploy(api("payments", brokers, "api-key")));
        // Ctrl-C: a graceful stop, the APIs undeployed and the open connections drained before the server stops
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                apis.forEach(example::undeploy);
                example.close();
                if (broker != null) {
                    broker.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println(byPort ? "Native Kafka API on localhost:" + example.port() + " (keyless plan), plaintext; broker " + brokers
            : "Native Kafka APIs on orders." + DOMAIN + ":" + example.port() + " (keyless plan) and payments." + DOMAIN + ":" + example.port()
            + " (API-key plan), TLS; broker " + brokers);
    }

    /** The API "mesh" (keyless): one virtual cluster over two brokers run in this process, each its own cluster. */
    private static void mainVirtualCluster() throws Exception {
        var brokers = List.of(new InProcessKafkaBroker(0, true), new InProcessKafkaBroker(0, true));
        var clusters = brokers.stream().map(InProcessKafkaBroker::bootstrapServers).toList();
        var example = new NativeKafkaExample(Map.of());
        var mesh = example.deploy(virtualClusterApi("mesh", clusters, "key-less"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                example.undeploy(mesh);
                example.close();
                brokers.forEach(InProcessKafkaBroker::close);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Virtual cluster API on mesh." + DOMAIN + ":" + example.port() + " (keyless plan), TLS; clusters " + clusters);
    }

    /** Starts the gateway with the example's settings, overridden by the given ones, then by system properties. */
    public NativeKafkaExample(Map<String, Object> settings) throws Exception {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("kafka.enabled", "true");
        defaults.put("kafka.port", "9092");
        defaults.put("kafka.routingHostMode.domains[0]", DOMAIN);
        defaults.put("kafka.ssl.keystore.type", "pkcs12");
        defaults.put("kafka.ssl.keystore.path", "kafka/gateway-keystore.p12");
        defaults.put("kafka.ssl.keystore.password", "kafka-example");
        defaults.putAll(settings);
        var sources = gateway.getEnvironment().getPropertySources();
        sources.addLast(new MapPropertySource("example", defaults));
        // brokers are advertised on the port the server listens on
        sources.addLast(new MapPropertySource("advertised", Map.of("kafka.routingHostMode.defaultPort", gateway.getEnvironment().getProperty("kafka.port"))));
        port = gateway.getEnvironment().getProperty("kafka.port", Integer.class);
        // the security policy plug-ins installed on the gateway
        SecurityPolicyFactory.register("key-less", plan -> new KeylessSecurityPolicy());
        gateway.register(GatewayBeans.class, KafkaReactorConfiguration.class);
        gateway.refresh();
        gateway.getBean(KafkaVerticleService.class).start();
        // in port routing the server has no listener of its own: each API opens its plans' ports
        if (KafkaRoutingMode.fromEnvironment(gateway.getEnvironment()) == KafkaRoutingMode.HOST) {
            awaitListening();
        }
    }

    public int port() {
        return port;
    }

    /** Deploys an API as the host does: the factory must accept it, then its reactor is built, started and its acceptors registered. */
    public KafkaApiReactor deploy(io.gravitee.definition.model.v4.nativeapi.NativeApi definition) throws Exception {
        var api = new NativeApi(definition);
        api.setEnvironmentId(ENVIRONMENT);
        var factory = gateway.getBean(KafkaApiReactorFactory.class);
        if (!factory.canCreate(api)) {
            throw new IllegalArgumentException("No reactor for the API " + definition.getId());
        }
        var reactor = factory.create(api);
        reactor.start();
        gateway.getBean(ReactorHandlerRegistry.class).register(reactor.acceptors());
        return reactor;
    }

    /** One of the gateway's beans: its probe manager, its reporter... */
    public <T> T bean(Class<T> type) {
        return gateway.getBean(type);
    }

    /** The gateway's access points: the APIs of an environment with access points answer on their hosts instead of the domains. */
    public DefaultAccessPointManager accessPoints() {
        return gateway.getBean(DefaultAccessPointManager.class);
    }

    /** Its acceptors are removed at once; the reactor stops once its pending requests are done. */
    public void undeploy(KafkaApiReactor reactor) {
        gateway.getBean(ReactorHandlerRegistry.class).unregister(reactor.acceptors());
        reactor.preStop();
    }

    /** The connections open now are drained: each reactor closes them once their pending requests are done. */
    public void drain() {
        gateway.getBean(DefaultConnectionDrainManager.class).requestDrain();
    }

    /** A graceful stop: the open connections are drained, then the Kafka server stops. */
    @Override
    public void close() throws Exception {
        drain();
        gateway.getBean(KafkaVerticleService.class).stop();
        var vertx = gateway.getBean(Vertx.class);
        gateway.close();
        // Vert.x closes once the server's verticles are undeployed
        for (int attempt = 0; attempt < 50 && !vertx.deploymentIDs().isEmpty(); attempt++) {
            Thread.sleep(100);
        }
        vertx.close().blockingAwait();
    }

    /**
     * A native Kafka API: its listener host, one plan of the security type, and one endpoint group with one endpoint at
     * the broker, reached in PLAINTEXT.
     */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi api(String host, String bootstrapServers, String planSecurity) {
        var listener = new KafkaListener();
        listener.setHost(host);
        var plan = new NativePlan();
        plan.setId(host + "-" + planSecurity);
        plan.setName(planSecurity);
        plan.setSecurity(new PlanSecurity(planSecurity, "{}"));
        var endpoint = new NativeEndpoint();
        endpoint.setName("broker");
        endpoint.setConfiguration("{\"bootstrapServers\": \"" + bootstrapServers + "\"}");
        var group = new NativeEndpointGroup();
        group.setName("default");
        group.setType("native-kafka");
        group.setSharedConfiguration("{\"security\": {\"protocol\": \"PLAINTEXT\"}}");
        group.setEndpoints(List.of(endpoint));
        var definition = new io.gravitee.definition.model.v4.nativeapi.NativeApi();
        definition.setId(host + "-api");
        definition.setName(host);
        definition.setListeners(List.of(listener));
        definition.setPlans(List.of(plan));
        definition.setEndpointGroups(List.of(group));
        return definition;
    }

    /**
     * A native Kafka API whose one endpoint group is a virtual cluster: one endpoint per backend cluster, in order
     * (cluster 0, 1, ...), each at its brokers, reached in PLAINTEXT.
     */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi virtualClusterApi(String host, List<String> clusters, String planSecurity) {
        var definition = api(host, clusters.getFirst(), planSecurity);
        var group = definition.getEndpointGroups().getFirst();
        group.setType("native-kafka-virtual-cluster");
        group.setEndpoints(clusters.stream().map(bootstrapServers -> {
            var endpoint = new NativeEndpoint();
            endpoint.setName("cluster-" + clusters.indexOf(bootstrapServers));
            endpoint.setConfiguration("{\"bootstrapServers\": \"" + bootstrapServers + "\"}");
            return endpoint;
        }).toList());
        return definition;
    }

    /** Port routing: the API's plans answer on the bootstrap port, and its brokers on the ports of the inclusive range. */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi onPorts(
        io.gravitee.definition.model.v4.nativeapi.NativeApi definition, int bootstrapPort, int brokerRangeStart, int brokerRangeEnd) {
        definition.getPlans().forEach(plan -> {
            plan.setBootstrapPort(bootstrapPort);
            plan.setBrokerRangeStart(brokerRangeStart);
            plan.setBrokerRangeEnd(brokerRangeEnd);
        });
        return definition;
    }

    private void awaitListening() throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            try (var socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The Kafka server is not listening on port " + port);
    }

    /** The gateway's own beans that the plug-in's configuration and factory take. */
    @org.springframework.context.annotation.Configuration
    static class GatewayBeans {

        /** With services.metrics.enabled, Vert.x keeps the gateway's meters (the default backend registry). */
        @Bean
        Vertx vertx(Environment environment) {
            if (!environment.getProperty("services.metrics.enabled", Boolean.class, false)) {
                return Vertx.vertx();
            }
            return Vertx.builder()
                .with(new VertxOptions().setMetricsOptions(new MicrometerMetricsOptions().setEnabled(true)))
                .withMetrics(new MicrometerMetricsFactory(new SimpleMeterRegistry()))
                .build();
        }

        @Bean
        Configuration configuration(Environment environment) {
            return new EnvironmentConfiguration(environment);
        }

        @Bean
        DefaultNode node() {
            return new DefaultNode("gateway");
        }

        @Bean
        KeyStoreLoaderFactoryRegistry<KeyStoreLoaderOptions> keyStoreLoaderFactoryRegistry() {
            return new KeyStoreLoaderFactoryRegistry<>() {};
        }

        @Bean
        KeyStoreLoaderFactoryRegistry<TrustStoreLoaderOptions> trustStoreLoaderFactoryRegistry() {
            return new KeyStoreLoaderFactoryRegistry<>() {};
        }

        @Bean
        ReactorHandlerRegistry reactorHandlerRegistry() {
            return new ReactorHandlerRegistry();
        }

        @Bean
        PolicyPluginFactory policyPluginFactory() {
            return new PolicyPluginFactory();
        }

        @Bean
        PolicyPluginManager policyPluginManager() {
            return new PolicyPluginManager();
        }

        /** The reporter service, with one reporter: the documents reported are kept and logged. */
        @Bean
        InMemoryReporter reporterService() {
            return new InMemoryReporter();
        }

        /** Where the gateway's spans go: kept in memory. */
        @Bean
        InMemorySpanExporter spanExporter() {
            return InMemorySpanExporter.create();
        }

        /** With services.tracing.enabled (and services.tracing.verbose), the APIs are traced through the OpenTelemetry SDK. */
        @Bean
        TracingContext tracingContext(Environment environment, InMemorySpanExporter spanExporter) {
            if (!environment.getProperty("services.tracing.enabled", Boolean.class, false)) {
                return TracingContext.noop();
            }
            var tracerProvider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spanExporter)).build();
            return new TracingContext(tracerProvider.get("native-kafka"), environment.getProperty("services.tracing.verbose", Boolean.class, false));
        }

        @Bean
        ProbeManager probeManager() {
            return new ProbeManager();
        }

        @Bean
        DefaultAccessPointManager accessPointManager(EventManager eventManager) {
            return new DefaultAccessPointManager(eventManager);
        }

        @Bean
        EventManager eventManager() {
            return new DefaultEventManager();
        }

        @Bean
        DefaultConnectionDrainManager connectionDrainManager() {
            return new DefaultConnectionDrainManager();
        }
    }
}
