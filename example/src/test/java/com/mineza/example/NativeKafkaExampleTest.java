/*
 * Runs end-to-end tests in which real Kafka clients connect over TLS to the example's gateway,
 * which forwards to an in-process broker. The class shares one broker and one gateway with the
 * key-less "orders" API deployed. Tests that need another host deploy "payments" and undeploy it,
 * and the stop tests build their own gateway on a fresh port so that closing it leaves the shared
 * one serving. The static helpers client, tls, apiVersions, exchange, send and listening are
 * reused by the other test classes to build client configurations and to speak the Kafka wire
 * protocol by hand: send frames a request, and exchange reads back one size-prefixed response.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Real Kafka clients through the gateway of the example to a real broker; the JVM resolves the gateway's names from kafka/hosts. */
class NativeKafkaExampleTest {

    /**
     * A relative path, resolved against the JVM's working directory, so the tests find the
     * truststore only when run from the example module.
     */
    private static final String TRUSTSTORE = "src/main/resources/kafka/client-truststore.p12";
    private static InProcessKafkaBroker broker;
    private static NativeKafkaExample gateway;

    @BeforeAll
    static void start() throws Exception {
        broker = new InProcessKafkaBroker(0);
        gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort())));
        // Key-less: clients of "orders" connect without SASL.
        gateway.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        broker.close();
    }

    /** A client of the API with that host, over TLS to the gateway. */
    static Map<String, Object> client(String host, int port) {
        Map<String, Object> config = new HashMap<>();
        config.put("bootstrap.servers", host + "." + NativeKafkaExample.DOMAIN + ":" + port);
        config.put("security.protocol", "SSL");
        config.put("ssl.truststore.location", TRUSTSTORE);
        config.put("ssl.truststore.type", "PKCS12");
        config.put("ssl.truststore.password", "kafka-example");
        config.put("default.api.timeout.ms", "10000");
        config.put("request.timeout.ms", "5000");
        return config;
    }

    @Test
    void records_produced_to_two_topics_are_consumed_back_and_metadata_names_the_gateway() throws Exception {
        try (var admin = Admin.create(client("orders", gateway.port()))) {
            // The metadata the client gets lists exactly one node, named for the "orders" API at
            // the gateway's port, so later connections go through the gateway and not to the
            // broker's own address.
            assertThat(admin.describeCluster().nodes().get()).extracting(Node::host, Node::port)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("broker-1-orders." + NativeKafkaExample.DOMAIN, gateway.port()));
            admin.createTopics(List.of(new NewTopic("orders-a", 1, (short) 1), new NewTopic("orders-b", 1, (short) 1))).all().get();
        }
        Map<String, Object> producerConfig = client("orders", gateway.port());
        producerConfig.put("key.serializer", StringSerializer.class);
        producerConfig.put("value.serializer", StringSerializer.class);
        try (var producer = new KafkaProducer<String, String>(producerConfig)) {
            // Each get() waits for the broker's acknowledgement before the next send.
            producer.send(new ProducerRecord<>("orders-a", "1", "first")).get();
            producer.send(new ProducerRecord<>("orders-b", "2", "second")).get();
        }
        Map<String, Object> consumerConfig = client("orders", gateway.port());
        consumerConfig.put("key.deserializer", StringDeserializer.class);
        consumerConfig.put("value.deserializer", StringDeserializer.class);
        // A group id is required for subscribe; with "earliest" the new group reads the records
        // produced before it joined.
        consumerConfig.put("group.id", "orders-readers");
        consumerConfig.put("auto.offset.reset", "earliest");
        List<String> values = new ArrayList<>();
        try (var consumer = new KafkaConsumer<String, String>(consumerConfig)) {
            consumer.subscribe(List.of("orders-a", "orders-b"));
            // At most 30 polls of 500 ms, about 15 s, and the loop stops as soon as both records
            // are in.
            for (int poll = 0; poll < 30 && values.size() < 2; poll++) {
                consumer.poll(Duration.ofMillis(500)).forEach((ConsumerRecord<String, String> record) -> values.add(record.topic() + ":" + record.value()));
            }
        }
        assertThat(values).containsExactlyInAnyOrder("orders-a:first", "orders-b:second");
    }

    /** A TLS connection to the gateway, the server name it indicates that of the API's bootstrap. */
    static SSLSocket tls(String host, int port) throws Exception {
        var trusted = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of(TRUSTSTORE))) {
            trusted.load(in, "kafka-example".toCharArray());
        }
        var trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        var tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        var socket = (SSLSocket) tls.getSocketFactory().createSocket(host + "." + NativeKafkaExample.DOMAIN, port);
        socket.setSoTimeout(10_000);
        return socket;
    }

    /** One ApiVersions request (v3) and its response, on a Kafka connection. */
    static ApiVersionsResponseData apiVersions(Socket socket) throws Exception {
        // Uses version 3 for both the header and the body, with client id "test" and correlation
        // id 1.
        return ((ApiVersionsResponse) exchange(socket, new RequestHeader(ApiKeys.API_VERSIONS, (short) 3, "test", 1),
            new ApiVersionsRequest.Builder().build((short) 3))).data();
    }

    /** One request and its response, on a Kafka connection. */
    static AbstractResponse exchange(Socket socket, RequestHeader header, AbstractRequest request) throws Exception {
        send(socket, header, request);
        var in = new DataInputStream(socket.getInputStream());
        byte[] response = new byte[in.readInt()];
        in.readFully(response);
        return AbstractResponse.parseResponse(ByteBuffer.wrap(response), header);
    }

    /** One request, framed with its size, on a Kafka connection. */
    static void send(Socket socket, RequestHeader header, AbstractRequest request) throws Exception {
        // The request and its header are serialized into one buffer; only the bytes from position
        // to limit are written.
        ByteBuffer bytes = request.serializeWithHeader(header);
        var out = new DataOutputStream(socket.getOutputStream());
        // Kafka frames each message with a 4-byte length prefix that excludes the prefix itself.
        out.writeInt(bytes.remaining());
        out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
        out.flush();
    }

    @Test
    void api_versions_are_those_both_the_gateway_and_the_broker_support() throws Exception {
        ApiVersionsResponseData viaGateway;
        try (var socket = tls("orders", gateway.port())) {
            viaGateway = apiVersions(socket);
        }
        ApiVersionsResponseData ofBroker;
        // Connects directly to the broker over plaintext, with the port taken from the "host:port"
        // bootstrap string.
        try (var socket = new Socket("127.0.0.1", Integer.parseInt(broker.bootstrapServers().split(":")[1]))) {
            ofBroker = apiVersions(socket);
        }
        Map<Short, String> both = new TreeMap<>();
        // Builds the expected answer as the overlap of the broker's range with the client
        // library's range for each key. For example, broker 0-12 and library 0-9 give "0-9". Keys
        // the library does not know are skipped, and keys with no overlap are left out.
        for (var version : ofBroker.apiKeys()) {
            if (ApiKeys.hasId(version.apiKey())) {
                var gatewaySide = ApiKeys.forId(version.apiKey()).messageType;
                int min = Math.max(version.minVersion(), gatewaySide.lowestSupportedVersion());
                // Passing true counts versions the library marks as not yet stable.
                int max = Math.min(version.maxVersion(), gatewaySide.highestSupportedVersion(true));
                if (min <= max) {
                    both.put(version.apiKey(), min + "-" + max);
                }
            }
        }
        Map<Short, String> answered = new TreeMap<>();
        viaGateway.apiKeys().forEach(version -> answered.put(version.apiKey(), version.minVersion() + "-" + version.maxVersion()));
        // Both maps are TreeMaps keyed by API key, so the comparison ignores the order in which
        // the keys came back; isNotEmpty stops two empty answers from passing.
        assertThat(answered).isNotEmpty().isEqualTo(both);
    }

    @Test
    void a_keyless_plan_admits_a_client_and_an_api_key_plan_refuses_one_without_sasl() throws Exception {
        // The api-key plan expects SASL from the client, which this test does not send.
        var payments = gateway.deploy(NativeKafkaExample.api("payments", broker.bootstrapServers(), "api-key"));
        try (var admin = Admin.create(client("orders", gateway.port()))) {
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
        }
        Map<String, Object> noSasl = client("payments", gateway.port());
        // Shorter timeouts, since this client is expected to fail.
        noSasl.put("default.api.timeout.ms", "3000");
        noSasl.put("request.timeout.ms", "3000");
        try (var admin = Admin.create(noSasl)) {
            assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).isInstanceOf(ExecutionException.class);
        } finally {
            gateway.undeploy(payments);
        }
    }

    @Test
    void an_undeployed_api_is_no_longer_served() throws Exception {
        var payments = gateway.deploy(NativeKafkaExample.api("payments", broker.bootstrapServers(), "key-less"));
        try (var socket = tls("payments", gateway.port())) {
            assertThat(apiVersions(socket).apiKeys()).isNotEmpty();
        }
        // After undeploy, a TLS connection for the "payments" host gets no answer: the response
        // read meets end of stream.
        gateway.undeploy(payments);
        try (var socket = tls("payments", gateway.port())) {
            assertThatThrownBy(() -> apiVersions(socket)).isInstanceOf(EOFException.class);
        }
    }

    @Test
    void a_graceful_stop_drains_the_open_connections_then_stops_the_server() throws Exception {
        // A separate gateway on its own port, so stopping it leaves the shared one serving.
        int port = InProcessKafkaBroker.freePort();
        var stopping = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(port)));
        stopping.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
        try (var open = tls("orders", port)) {
            assertThat(apiVersions(open).apiKeys()).isNotEmpty();
            // The drain closes the connection that was already open, and its next read returns -1,
            // yet the gateway keeps accepting.
            stopping.drain();
            assertThat(open.getInputStream().read()).isEqualTo(-1);
            // a connection opened after the drain is served
            try (var fresh = tls("orders", port)) {
                assertThat(apiVersions(fresh).apiKeys()).isNotEmpty();
            }
        }
        stopping.close();
        // Polls up to 50 times at 100 ms intervals while the port still accepts, then requires a
        // refused connection.
        for (int attempt = 0; attempt < 50 && listening(port); attempt++) {
            Thread.sleep(100);
        }
        assertThatThrownBy(() -> new Socket("127.0.0.1", port).close()).isInstanceOf(ConnectException.class);
    }

    @Test
    void a_fetch_in_flight_when_the_stop_starts_is_answered_then_its_connection_is_closed() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        var stopping = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(port)));
        stopping.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
        var partition = new TopicPartition("orders-stop", 0);
        try (var admin = Admin.create(Map.<String, Object>of("bootstrap.servers", broker.bootstrapServers()))) {
            admin.createTopics(List.of(new NewTopic(partition.topic(), 1, (short) 1))).all().get();
        }
        Map<String, Object> consumerConfig = client("orders", port);
        consumerConfig.put("key.deserializer", StringDeserializer.class);
        consumerConfig.put("value.deserializer", StringDeserializer.class);
        // A long fetch wait keeps the consumer's fetch parked at the broker while the stop begins.
        consumerConfig.put("fetch.max.wait.ms", "5000");
        try (var consumer = new KafkaConsumer<String, String>(consumerConfig);
            var producer = new KafkaProducer<String, String>(Map.of("bootstrap.servers", broker.bootstrapServers()), new StringSerializer(), new StringSerializer())) {
            consumer.assign(List.of(partition));
            // Resolves the starting offset now, so the poll below goes straight to a fetch that
            // waits for the next record.
            consumer.position(partition);
            // the fetch waits at the broker for a record; the stop starts, then the record comes
            var polled = CompletableFuture.supplyAsync(() -> consumer.poll(Duration.ofSeconds(10)));
            // The sleeps set the order: first the fetch is pending, then the stop starts, then the
            // record is produced straight to the broker.
            Thread.sleep(500);
            var stopped = CompletableFuture.runAsync(() -> {
                try {
                    stopping.close();
                } catch (Exception e) {
                    // runAsync takes a Runnable, so the checked exception from close is wrapped.
                    throw new IllegalStateException(e);
                }
            });
            Thread.sleep(500);
            producer.send(new ProducerRecord<>(partition.topic(), "late")).get();
            // The record produced after the stop began still reaches the consumer, which shows the
            // in-flight fetch was answered.
            assertThat(polled.get()).extracting(ConsumerRecord::value).containsExactly("late");
            // the server stops once the drained connection is closed, well before the pending requests' timeout (10 s)
            stopped.get(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Returns true when a TCP connection to the local port succeeds; any exception counts as not
     * listening.
     */
    static boolean listening(int port) {
        try (var socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception refused) {
            return false;
        }
    }
}
