package com.mineza.example;

import com.mineza.reactor.nativekafka.KafkaApiReactor;
import com.mineza.reactor.nativekafka.KafkaApiReactorFactory;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;
import com.mineza.reactor.nativekafka.server.KafkaServerManager;
import com.mineza.reactor.nativekafka.server.KafkaVerticleService;
import com.mineza.reactor.nativekafka.spring.KafkaReactorConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.common.event.DefaultEventManager;
import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpoint;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpointGroup;
import io.gravitee.definition.model.v4.nativeapi.NativeFlow;
import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.gateway.handlers.accesspoint.manager.DefaultAccessPointManager;
import io.gravitee.gateway.policy.PolicyManifest;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

import stubs.kafka.ApiKeySecurityPolicy;
import stubs.kafka.InMemoryReporter;
import stubs.kafka.JwtSecurityPolicy;
import stubs.kafka.RecordHeaderPolicy;
import stubs.kafka.RefusalPolicy;
import stubs.kafka.KeylessSecurityPolicy;

/**
 * The host's part for the native Kafka proxy: the gateway's beans with the plug-in's KafkaReactorConfiguration, the
 * Kafka server started, and native Kafka APIs deployed and served on localhost over TLS with SNI. Settings (system
 * properties): -Dkafka.port (9092), -Dkafka.bootstrap (a broker's address; unset, a broker runs in this process), and
 * any other kafka.* setting of the gateway; -Dexample.backend (the security of the connections to the broker),
 * -Dexample.flows (the example's flow on each API), -Dexample.apiKeys (the API keys the gateway knows).
 * With -Dkafka.routingHostMode.virtualClusterBrokerDomainPattern set, it serves instead one virtual cluster API over
 * two brokers in this process.
 */
public final class NativeKafkaExample implements AutoCloseable {

    /** The gateway's domain: an API with host "orders" answers on orders.kafka.local and broker-{id}-orders.kafka.local. */
    public static final String DOMAIN = "kafka.local";
    /** The gateway setting naming a virtual cluster's brokers; set, the example deploys a virtual cluster API. */
    public static final String VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN = "kafka.routingHostMode.virtualClusterBrokerDomainPattern";

    /** The environment APIs are deployed in. */
    public static final String ENVIRONMENT = "DEFAULT";

    /** The API key of the example's subscription to API-key plans; -Dexample.apiKeys (comma-separated) sets the keys the gateway knows. */
    public static final String API_KEY = "payments-api-key";

    /** The users of the broker for backend SASL: the gateway's own, and a client's that delegate-to-broker relays. */
    public static final Map<String, String> BROKER_USERS = Map.of("gateway", "gateway-secret", "alice", "alice-secret");

    /** The AWS access key id the gateway signs its AWS_MSK_IAM login with. */
    public static final String AWS_ACCESS_KEY_ID = "AKIAEXAMPLEGATEWAY";

    /** The HMAC secret of the OAuth2 and JWT plans: their OAUTHBEARER tokens are JWTs it signs. */
    public static final String JWT_SECRET = "kafka-example-plan-secret-32-bytes";

    private final AnnotationConfigApplicationContext gateway = new AnnotationConfigApplicationContext();
    private final int port;

    public static void main(String[] args) throws Exception {
        // -Dexample.backend=PROTOCOL[/MECHANISM]: the security of the gateway's connections to the broker, the
        // in-process broker listening with it; -Dexample.flows=true: the APIs run the example's flow
        String[] backend = (System.getProperty("example.backend", "PLAINTEXT") + "/NONE").split("/");
        List<String> brokerMechanisms = switch (backend[1]) {
            case "NONE" -> List.of();
            case "OAUTHBEARER_TOKEN" -> List.of("OAUTHBEARER");
            case "DELEGATE_TO_BROKER", "AWS_MSK_IAM" -> List.of("PLAIN");
            default -> List.of(backend[1]);
        };
        if (System.getProperty(VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN) != null) {
            mainVirtualCluster(backend, brokerMechanisms);
            return;
        }
        String bootstrap = System.getProperty("kafka.bootstrap");
        var broker = bootstrap == null ? new InProcessKafkaBroker(0, backend[0], brokerMechanisms, BROKER_USERS) : null;
        String brokers = bootstrap == null ? broker.bootstrapServers() : bootstrap;
        var example = new NativeKafkaExample(Map.of());
        boolean byPort = KafkaRoutingMode.fromProperty(System.getProperty(KafkaRoutingMode.PROPERTY_KEY)) == KafkaRoutingMode.PORT;
        var apis = new ArrayList<KafkaApiReactor>();
        if (byPort) {
            // port routing (-Dkafka.routingMode=port): the orders plan on localhost:kafka.port, its broker on the next port
            apis.add(example.deploy(onPorts(api("localhost", brokers, "key-less", backendSecurity(backend[0], backend[1])), example.port(), example.port() + 1, example.port() + 1)));
        }
        for (String[] plan : byPort ? new String[0][] : new String[][] { { "orders", "key-less" }, { "payments", "api-key" }, { "accounts", "oauth2" } }) {
            var definition = api(plan[0], brokers, plan[1], backendSecurity(backend[0], backend[1]));
            definition.setFlows(Boolean.getBoolean("example.flows") ? List.of(flow()) : List.of());
            apis.add(example.deploy(definition));
        }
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
            : "Native Kafka APIs on orders." + DOMAIN + ":" + example.port() + " (keyless plan), payments." + DOMAIN + ":" + example.port()
            + " (API-key plan, key " + API_KEY + ") and accounts." + DOMAIN + ":" + example.port() + " (OAuth2 plan), TLS; broker " + brokers
            + " reached with " + String.join("/", backend[0], backend[1]));
        System.out.println("A token of the OAuth2 plan for user alice: " + jwt("alice", Duration.ofHours(1)));
    }

    /**
     * The API "mesh" (keyless): one virtual cluster over two brokers run in this process, each its own cluster, listening
     * with the backend security (-Dexample.backend) the gateway reaches them with.
     */
    private static void mainVirtualCluster(String[] backend, List<String> brokerMechanisms) throws Exception {
        var brokers = List.of(
            new InProcessKafkaBroker(0, backend[0], brokerMechanisms, BROKER_USERS, true),
            new InProcessKafkaBroker(0, backend[0], brokerMechanisms, BROKER_USERS, true));
        var clusters = brokers.stream().map(InProcessKafkaBroker::bootstrapServers).toList();
        var example = new NativeKafkaExample(Map.of());
        var mesh = example.deploy(virtualClusterApi("mesh", clusters, "key-less", backendSecurity(backend[0], backend[1])));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                example.undeploy(mesh);
                example.close();
                brokers.forEach(InProcessKafkaBroker::close);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Virtual cluster API on mesh." + DOMAIN + ":" + example.port() + " (keyless plan), TLS; clusters " + clusters
            + " reached with " + String.join("/", backend[0], backend[1]));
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
        Set<String> apiKeys = Set.copyOf(List.of(gateway.getEnvironment().getProperty("example.apiKeys", API_KEY).split(",")));
        SecurityPolicyFactory.register("api-key", plan -> new ApiKeySecurityPolicy(apiKeys));
        SecurityPolicyFactory.register("oauth2", JwtSecurityPolicy::new);
        SecurityPolicyFactory.register("jwt", JwtSecurityPolicy::new);
        gateway.register(GatewayBeans.class, KafkaReactorConfiguration.class);
        gateway.refresh();
        // the policy plug-ins installed on the gateway
        var policies = gateway.getBean(PolicyPluginManager.class);
        policies.register(new PolicyManifest("kafka-refusal", RefusalPolicy.class, null));
        policies.register(new PolicyManifest("kafka-record-header", RecordHeaderPolicy.class, RecordHeaderPolicy.Configuration.class));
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

    /**
     * A graceful stop: the open connections are drained, then the Kafka server stops, once they are closed or at the
     * latest after the reactors' wait for pending requests (api.pending_requests_timeout).
     */
    @Override
    public void close() throws Exception {
        drain();
        var servers = gateway.getBean(KafkaServerManager.class);
        long pendingRequestsTimeout = gateway.getEnvironment().getProperty("api.pending_requests_timeout", Long.class, 10000L);
        for (long waited = 0; waited < pendingRequestsTimeout && servers.connections() > 0; waited += 100) {
            Thread.sleep(100);
        }
        gateway.getBean(KafkaVerticleService.class).stop();
        var vertx = gateway.getBean(Vertx.class);
        // the context closes Vert.x: once the server's verticles are undeployed
        for (int attempt = 0; attempt < 50 && !vertx.deploymentIDs().isEmpty(); attempt++) {
            Thread.sleep(100);
        }
        gateway.close();
        vertx.close().blockingAwait();
    }

    /**
     * A native Kafka API: its listener host, one plan of the security type, and one endpoint group with one endpoint at
     * the broker, reached in PLAINTEXT.
     */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi api(String host, String bootstrapServers, String planSecurity) {
        return api(host, bootstrapServers, planSecurity, "{\"security\": {\"protocol\": \"PLAINTEXT\"}}");
    }

    /** The same API, its endpoint group reaching the broker with that shared configuration (see {@link #backendSecurity}). */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi api(String host, String bootstrapServers, String planSecurity, String sharedConfiguration) {
        var listener = new KafkaListener();
        listener.setHost(host);
        var plan = new NativePlan();
        plan.setId(host + "-" + planSecurity);
        plan.setName(planSecurity);
        plan.setSecurity(new PlanSecurity(planSecurity, List.of("oauth2", "jwt").contains(planSecurity) ? "{\"secret\": \"" + JWT_SECRET + "\"}" : "{}"));
        var endpoint = new NativeEndpoint();
        endpoint.setName("broker");
        endpoint.setConfiguration("{\"bootstrapServers\": \"" + bootstrapServers + "\"}");
        var group = new NativeEndpointGroup();
        group.setName("default");
        group.setType("native-kafka");
        group.setSharedConfiguration(sharedConfiguration);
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
     * (cluster 0, 1, ...), each at its brokers, reached with the group's shared configuration.
     */
    public static io.gravitee.definition.model.v4.nativeapi.NativeApi virtualClusterApi(String host, List<String> clusters, String planSecurity,
        String sharedConfiguration) {
        var definition = api(host, clusters.getFirst(), planSecurity, sharedConfiguration);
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

    /**
     * The example's flow: clients from another address than 127.0.0.1 are refused at connect, the requests of the client
     * id "blocked-client" are refused, records produced to the topic "orders-secret" too; the other records produced get
     * the header x-gateway-principal (the client's principal), and the records fetched the header x-gateway-plan.
     */
    public static NativeFlow flow() {
        var flow = new NativeFlow();
        flow.setName("example");
        flow.setEntrypointConnect(List.of(step("kafka-refusal", null, "{#context.remoteAddress != '127.0.0.1'}", null)));
        flow.setInteract(List.of(step("kafka-refusal", null, "{#request.clientId == 'blocked-client'}", null)));
        flow.setPublish(List.of(
            step("kafka-refusal", null, null, "{#message.topic == 'orders-secret'}"),
            step("kafka-record-header", "{\"name\": \"x-gateway-principal\", \"value\": \"{#context.principal.name}\"}", null, null)
        ));
        flow.setSubscribe(List.of(
            step("kafka-record-header", "{\"name\": \"x-gateway-plan\", \"value\": \"{#context.attributes['gravitee.attribute.plan']}\"}", null, null)
        ));
        return flow;
    }

    private static Step step(String policy, String configuration, String condition, String messageCondition) {
        var step = new Step();
        step.setPolicy(policy);
        step.setConfiguration(configuration);
        step.setCondition(condition);
        step.setMessageCondition(messageCondition);
        return step;
    }

    /**
     * The shared configuration of an endpoint group whose connections to the broker use the security protocol
     * (PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL) and, for SASL, the mechanism (PLAIN, SCRAM-SHA-256, SCRAM-SHA-512,
     * OAUTHBEARER_TOKEN, DELEGATE_TO_BROKER, AWS_MSK_IAM) with the gateway's credentials: its user of the broker, an
     * unsecured JWT naming it, or AWS keys. TLS trusts the example's broker certificate.
     */
    public static String backendSecurity(String protocol, String mechanism) {
        String credentials = switch (mechanism) {
            case "PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512" -> ", \"username\": \"gateway\", \"password\": \"" + BROKER_USERS.get("gateway") + "\"";
            case "OAUTHBEARER_TOKEN" -> ", \"token\": \"" + new PlainJWT(new JWTClaimsSet.Builder().subject("gateway").expirationTime(new Date(System.currentTimeMillis() + 86_400_000)).build()).serialize() + "\"";
            case "AWS_MSK_IAM" -> ", \"awsAccessKeyId\": \"" + AWS_ACCESS_KEY_ID + "\", \"awsSecretAccessKey\": \"example-secret-access-key\"";
            default -> "";
        };
        return "{\"security\": {\"protocol\": \"" + protocol + "\", "
            + "\"ssl\": {\"trustStorePath\": \"kafka/broker-truststore.p12\", \"trustStoreType\": \"PKCS12\", \"trustStorePassword\": \"kafka-example\"}, "
            + "\"sasl\": {\"mechanism\": {\"type\": \"" + mechanism + "\"" + credentials + "}}}}";
    }

    /** A token of the OAuth2 and JWT plans for the user, valid for the given time (expired when negative). */
    public static String jwt(String user, Duration validity) throws Exception {
        var claims = new JWTClaimsSet.Builder().subject(user).issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + validity.toMillis())).build();
        var token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        token.sign(new MACSigner(JWT_SECRET));
        return token.serialize();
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
