/*
 * Checks how the gateway picks an API: by the TLS server name under its routing domains, by access
 * points registered per environment, or by dedicated ports. One in-process broker is shared by all
 * tests; each test builds and closes its own gateway on a freshly chosen port. The helper tls
 * opens a socket that sends a given server name and trusts the example truststore; served sends a
 * raw ApiVersions request over such a socket and reports whether it was answered. brokers lists
 * the nodes an Admin client sees through the gateway, and tlsClient points the shared client
 * settings at a chosen bootstrap address.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import io.gravitee.common.component.Lifecycle;
import io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The routing modes of the example's gateway: several domains, access points, ports; real clients to a real broker. */
class NativeKafkaRoutingTest {

    private static InProcessKafkaBroker broker;

    @BeforeAll
    static void start() throws Exception {
        broker = new InProcessKafkaBroker(0);
    }

    @AfterAll
    static void stop() {
        broker.close();
    }

    /** A TLS connection to the gateway indicating the given server name. */
    static SSLSocket tls(String serverName, int port) throws Exception {
        // The path is relative, so the test expects to run with the example module as its working
        // directory.
        var trusted = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of("src/main/resources/kafka/client-truststore.p12"))) {
            trusted.load(in, "kafka-example".toCharArray());
        }
        var trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        var context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        // Connects to loopback; the server name reaches the gateway only through the SNI setting
        // below.
        var socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        var parameters = socket.getSSLParameters();
        parameters.setServerNames(List.of(new SNIHostName(serverName)));
        socket.setSSLParameters(parameters);
        socket.setSoTimeout(10_000);
        return socket;
    }

    /** Whether the gateway serves a Kafka request on a connection naming that server. */
    static boolean served(String serverName, int port) throws Exception {
        try (var socket = tls(serverName, port)) {
            // An answer listing at least one API key counts as served; a closed connection gives
            // EOF and counts as not served, and any other error propagates.
            return !NativeKafkaExampleTest.apiVersions(socket).apiKeys().isEmpty();
        } catch (EOFException closed) {
            return false;
        }
    }

    static List<String> brokers(Map<String, Object> client) throws Exception {
        try (var admin = Admin.create(client)) {
            // Each node as host:port, exactly as the gateway advertises it in metadata.
            return admin.describeCluster().nodes().get().stream().map(node -> node.host() + ":" + node.port()).toList();
        }
    }

    static Map<String, Object> tlsClient(String bootstrap) {
        // Takes the TLS settings of the shared "orders" client and then replaces its bootstrap
        // address with the one given.
        Map<String, Object> config = NativeKafkaExampleTest.client("orders", 0);
        config.put("bootstrap.servers", bootstrap);
        return config;
    }

    @Test
    void each_routing_domain_reaches_the_api_and_a_name_in_no_domain_is_refused() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        // Index 1 adds kafka.test as a second routing domain; the assertions below expect
        // kafka.local to keep working beside it.
        try (var gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(port), "kafka.routingHostMode.domains[1]", "kafka.test"))) {
            gateway.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
            // Metadata renames the broker to broker-1-<API host> under whichever domain the client
            // used, at the gateway's port.
            assertThat(brokers(tlsClient("orders.kafka.local:" + port))).containsExactly("broker-1-orders.kafka.local:" + port);
            assertThat(brokers(tlsClient("orders.kafka.test:" + port))).containsExactly("broker-1-orders.kafka.test:" + port);
            // An unknown domain and a name without any configured domain are both expected to be
            // refused by closing the connection.
            assertThat(served("orders.kafka.nowhere", port)).isFalse();
            assertThat(served("orders.test", port)).isFalse();
        }
    }

    @Test
    void the_api_answers_on_its_environments_access_points_and_follows_their_changes() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(port)))) {
            // An access point with host kafka.test for the example's environment.
            gateway.accessPoints().register(new ReactableAccessPoint("test", NativeKafkaExample.ENVIRONMENT, "kafka.test"));
            // An access point on kafka.local, but for another environment; the API must not answer
            // on it.
            gateway.accessPoints().register(new ReactableAccessPoint("elsewhere", "other-environment", "kafka.local"));
            var orders = gateway.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
            assertThat(brokers(tlsClient("orders.kafka.test:" + port))).containsExactly("broker-1-orders.kafka.test:" + port);
            // the routing domains give way to the access points, and another environment's access point is not the API's
            assertThat(served("orders.kafka.local", port)).isFalse();

            gateway.accessPoints().register(new ReactableAccessPoint("local", NativeKafkaExample.ENVIRONMENT, "kafka.local"));
            // A registration made after deploy is picked up by the running API without redeploying
            // it.
            assertThat(served("orders.kafka.local", port)).isTrue();
            gateway.accessPoints().unregister("test");
            // Unregistering removes the name right away.
            assertThat(served("orders.kafka.test", port)).isFalse();
            // Broker names follow the access points that remain.
            assertThat(served("broker-1-orders.kafka.local", port)).isTrue();

            // once the API is undeployed and its reactor stopped, its acceptor follows the access points no more
            gateway.undeploy(orders);
            // The reactor may stop after undeploy returns, hence the wait of up to 5 s for
            // STOPPED.
            for (int wait = 0; wait < 50 && orders.lifecycleState() != Lifecycle.State.STOPPED; wait++) {
                Thread.sleep(100);
            }
            gateway.accessPoints().register(new ReactableAccessPoint("test", NativeKafkaExample.ENVIRONMENT, "kafka.test"));
            // Asks the API's first acceptor directly; null means the newly registered access point
            // was not matched.
            assertThat(((KafkaAcceptor) orders.acceptors().getFirst()).accept("orders.kafka.test")).isNull();
        }
    }

    @Test
    void a_plans_bootstrap_port_and_broker_ports_serve_the_api_and_metadata_names_the_gateways_ports() throws Exception {
        int bootstrap = InProcessKafkaBroker.freePort();
        int brokerPort = InProcessKafkaBroker.freePort();
        // Port routing; the client settings below are built from scratch and carry no TLS
        // settings, unlike those in the other tests.
        var gateway = new NativeKafkaExample(Map.of("kafka.routingMode", "port"));
        try {
            // The API host is "localhost"; the same brokerPort is passed for both of the last two
            // port arguments.
            var orders = gateway.deploy(NativeKafkaExample.onPorts(NativeKafkaExample.api("localhost", broker.bootstrapServers(), "key-less"), bootstrap, brokerPort, brokerPort));
            Map<String, Object> client = new HashMap<>();
            client.put("bootstrap.servers", "localhost:" + bootstrap);
            client.put("default.api.timeout.ms", "10000");
            client.put("request.timeout.ms", "5000");
            // Metadata advertises one broker at localhost:brokerPort, so the producer and consumer
            // below reach the API on that port after bootstrapping.
            assertThat(brokers(client)).containsExactly("localhost:" + brokerPort);

            Map<String, Object> producer = new HashMap<>(client);
            producer.put("key.serializer", StringSerializer.class);
            producer.put("value.serializer", StringSerializer.class);
            try (var records = new KafkaProducer<String, String>(producer)) {
                records.send(new ProducerRecord<>("by-port", "k", "through the plan's ports")).get();
            }
            Map<String, Object> consumer = new HashMap<>(client);
            consumer.put("key.deserializer", StringDeserializer.class);
            consumer.put("value.deserializer", StringDeserializer.class);
            try (var records = new KafkaConsumer<String, String>(consumer)) {
                // assign and seekToBeginning use no group, so no group coordinator is involved.
                records.assign(List.of(new TopicPartition("by-port", 0)));
                records.seekToBeginning(List.of(new TopicPartition("by-port", 0)));
                var values = new java.util.ArrayList<String>();
                // Up to 20 polls of 500 ms, stopping at the first record.
                for (int poll = 0; poll < 20 && values.isEmpty(); poll++) {
                    records.poll(Duration.ofMillis(500)).forEach(record -> values.add(record.value()));
                }
                assertThat(values).containsExactly("through the plan's ports");
            }

            // undeployed, the plan's ports are closed
            gateway.undeploy(orders);
            // Waits up to 5 s for the bootstrap port to stop listening; after that, connecting to
            // either port must be refused.
            for (int attempt = 0; attempt < 50 && NativeKafkaExampleTest.listening(bootstrap); attempt++) {
                Thread.sleep(100);
            }
            // The Socket constructor connects at once, so ConnectException means nothing is
            // listening on that port.
            assertThatThrownBy(() -> new Socket("127.0.0.1", bootstrap).close()).isInstanceOf(ConnectException.class);
            assertThatThrownBy(() -> new Socket("127.0.0.1", brokerPort).close()).isInstanceOf(ConnectException.class);
        } finally {
            // The gateway is not in a try-with-resources here, so it is closed explicitly.
            gateway.close();
        }
    }
}
