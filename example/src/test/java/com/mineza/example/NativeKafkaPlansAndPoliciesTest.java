/*
 * Starts one in-process broker and one gateway that serves two APIs over it: "payments" with an
 * api-key plan and "accounts" with an oauth2 plan. Real Kafka admin, producer and consumer clients
 * then run through the gateway over TLS. The helpers saslClient, bearerClient and login layer SASL
 * settings onto the shared TLS client settings, and metric sums client metrics by name. The broker
 * and gateway are static, created once before all tests and closed after them. The flows test
 * deploys a third API and undeploys it in its finally block, so the other tests only ever see the
 * first two.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.reactor.nativekafka.client.authentication.OauthbearerCustomTokenCallbackHandler;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plans over SASL and flows of policies through the example's gateway: real Kafka clients over TLS, a real broker behind. */
class NativeKafkaPlansAndPoliciesTest {

    /**
     * Shared by every test; created in start and closed in stop, after the gateway.
     */
    private static InProcessKafkaBroker broker;
    private static NativeKafkaExample gateway;

    @BeforeAll
    static void start() throws Exception {
        broker = new InProcessKafkaBroker(0);
        // SASL sessions last 1.5 s at most: the clients authenticate again before then
        gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()), "kafka.connections.max.reauth.ms", "1500"));
        // Both APIs proxy the same broker and differ only in host name and plan, so each test
        // picks a plan through the host its client names.
        gateway.deploy(NativeKafkaExample.api("payments", broker.bootstrapServers(), "api-key"));
        gateway.deploy(NativeKafkaExample.api("accounts", broker.bootstrapServers(), "oauth2"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway is closed first, while the broker it forwards to is still running.
        gateway.close();
        broker.close();
    }

    /** A client of the API with that host, logging in over SASL with the mechanism and the JAAS line. */
    static Map<String, Object> saslClient(String host, String mechanism, String jaas) {
        // Begins from the shared TLS client settings for that host and the gateway's port, then
        // switches the protocol to SASL_SSL so the SASL exchange runs inside TLS.
        Map<String, Object> config = NativeKafkaExampleTest.client(host, gateway.port());
        config.put("security.protocol", "SASL_SSL");
        config.put("sasl.mechanism", mechanism);
        config.put("sasl.jaas.config", jaas);
        return config;
    }

    /** A client of the API with that host, logging in over OAUTHBEARER with the token. */
    static Map<String, Object> bearerClient(String host, String token) {
        // The JAAS line carries no credentials; the token goes in a separate client property next
        // to the callback handler class that the login uses.
        Map<String, Object> config = saslClient(host, "OAUTHBEARER", OAuthBearerLoginModule.class.getName() + " required;");
        config.put("sasl.login.callback.handler.class", OauthbearerCustomTokenCallbackHandler.class);
        config.put("gravitee.oauthBearer.customToken", token);
        return config;
    }

    /**
     * Precondition: user and password contain no double quote, because both are inserted into the
     * quoted JAAS values without escaping.
     */
    static String login(Class<?> loginModule, String user, String password) {
        return loginModule.getName() + " required username=\"" + user + "\" password=\"" + password + "\";";
    }

    @Test
    void an_api_key_plan_admits_the_right_key_over_plain_and_scram_and_refuses_a_wrong_one() throws Exception {
        // Each mechanism is tried once with the right key and once with a wrong one; both SCRAM
        // variants use ScramLoginModule, so only sasl.mechanism selects the hash.
        for (String mechanism : new String[] { "PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512" }) {
            Class<?> module = mechanism.equals("PLAIN") ? PlainLoginModule.class : ScramLoginModule.class;
            // The key is sent as both username and password.
            String key = NativeKafkaExample.API_KEY;
            try (var admin = Admin.create(saslClient("payments", mechanism, login(module, key, key)))) {
                // describeCluster needs an authenticated session, so a non-blank cluster id shows
                // the login succeeded.
                assertThat(admin.describeCluster().clusterId().get()).as(mechanism).isNotBlank();
            }
            try (var admin = Admin.create(saslClient("payments", mechanism, login(module, "wrong-key", "wrong-key")))) {
                // The refusal reaches the test as the future's ExecutionException, whose cause is
                // the SASL error.
                assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).as(mechanism).hasCauseInstanceOf(SaslAuthenticationException.class);
            }
        }
    }

    @Test
    void an_oauth2_plan_admits_a_valid_token_and_refuses_an_invalid_or_expired_one() throws Exception {
        // A token from the example's own signer, with five minutes left, is expected to be
        // accepted.
        try (var admin = Admin.create(bearerClient("accounts", NativeKafkaExample.jwt("alice", Duration.ofMinutes(5))))) {
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
        }
        // This token has the same subject and a future expiry but is signed with a different HMAC
        // key, so only its signature is wrong; HS256 signing with this library needs a key of at
        // least 256 bits.
        var otherSecret = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().subject("alice").expirationTime(new Date(System.currentTimeMillis() + 300_000)).build());
        otherSecret.sign(new MACSigner("another-secret-of-at-least-32-bytes"));
        // There are two refusals: a foreign signature, and a token that expired one minute ago.
        for (String refused : new String[] { otherSecret.serialize(), NativeKafkaExample.jwt("alice", Duration.ofMinutes(-1)) }) {
            try (var admin = Admin.create(bearerClient("accounts", refused))) {
                assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).hasCauseInstanceOf(SaslAuthenticationException.class);
            }
        }
    }

    @Test
    void a_connected_client_authenticates_again_and_its_session_ends_when_its_token_expires() throws Exception {
        String key = NativeKafkaExample.API_KEY;
        try (var admin = Admin.create(saslClient("payments", "PLAIN", login(PlainLoginModule.class, key, key)))) {
            // Up to 50 rounds of 100 ms, about 5 s, each sending a request, because a Kafka client
            // re-authenticates only while it uses the connection and the session limit is 1.5 s.
            for (int attempt = 0; attempt < 50 && metric(admin.metrics(), "successful-reauthentication-total") < 1; attempt++) {
                assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
                Thread.sleep(100);
            }
            assertThat(metric(admin.metrics(), "successful-reauthentication-total")).isGreaterThanOrEqualTo(1);
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
            // idle past its session's end, the client authenticates again on the same connection as it sends again
            double reauthentications = metric(admin.metrics(), "successful-reauthentication-total");
            // This snapshot lets the check below show that re-authenticating opened no new
            // connection.
            double connections = metric(admin.metrics(), "connection-creation-total");
            // 2.5 s is longer than the 1.5 s session limit, so the session has lapsed before the
            // next request.
            Thread.sleep(2500);
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
            assertThat(metric(admin.metrics(), "successful-reauthentication-total")).isGreaterThan(reauthentications);
            assertThat(metric(admin.metrics(), "connection-creation-total")).isEqualTo(connections);
        }
        // The token is valid for only 3 s; the test expects the session to end with a SASL error
        // once the token has expired.
        try (var admin = Admin.create(bearerClient("accounts", NativeKafkaExample.jwt("alice", Duration.ofSeconds(3))))) {
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
            long start = System.currentTimeMillis();
            Throwable ended = null;
            // Sends requests for up to 10 s, 100 ms apart; the cause of the first failure is kept
            // and ends the loop.
            while (ended == null && System.currentTimeMillis() - start < 10_000) {
                try {
                    admin.describeCluster().clusterId().get();
                    Thread.sleep(100);
                } catch (ExecutionException e) {
                    ended = e.getCause();
                }
            }
            assertThat(ended).isInstanceOf(SaslAuthenticationException.class);
        }
    }

    /**
     * Adds up every metric with that name across all its tags, for example one per connection, and
     * gives 0 when none exists; the cast requires each value to be a Double.
     */
    static double metric(Map<MetricName, ? extends Metric> metrics, String name) {
        return metrics.entrySet().stream().filter(e -> e.getKey().name().equals(name)).mapToDouble(e -> (double) e.getValue().metricValue()).sum();
    }

    @Test
    void flows_run_their_steps_on_connect_interact_publish_and_subscribe_as_their_conditions_choose() throws Exception {
        // A third API, "orders", with a key-less plan and the example flow attached; it is
        // undeployed in finally.
        var definition = NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less");
        definition.setFlows(List.of(NativeKafkaExample.flow()));
        var orders = gateway.deploy(definition);
        try {
            Map<String, Object> producerConfig = NativeKafkaExampleTest.client("orders", gateway.port());
            producerConfig.put("key.serializer", StringSerializer.class);
            producerConfig.put("value.serializer", StringSerializer.class);
            try (var producer = new KafkaProducer<String, String>(producerConfig)) {
                // The flow is expected to let topic orders-flow through and to refuse
                // orders-secret, which the client sees as UnknownServerException.
                producer.send(new ProducerRecord<>("orders-flow", "1", "kept")).get();
                assertThatThrownBy(() -> producer.send(new ProducerRecord<>("orders-secret", "2", "refused")).get()).hasCauseInstanceOf(UnknownServerException.class);
            }
            // a transaction written at the broker: its commit marker stays a marker when the subscribe flow changes the records
            Map<String, Object> transactional = Map.of("bootstrap.servers", broker.bootstrapServers(), "transactional.id", "orders-flow-writer",
                "key.serializer", StringSerializer.class, "value.serializer", StringSerializer.class);
            // initTransactions must come before beginTransaction; the send is not awaited because
            // commitTransaction flushes it.
            try (var producer = new KafkaProducer<String, String>(transactional)) {
                producer.initTransactions();
                producer.beginTransaction();
                producer.send(new ProducerRecord<>("orders-flow", "3", "in-transaction"));
                producer.commitTransaction();
            }
            Map<String, Object> consumerConfig = NativeKafkaExampleTest.client("orders", gateway.port());
            consumerConfig.put("key.deserializer", StringDeserializer.class);
            consumerConfig.put("value.deserializer", StringDeserializer.class);
            consumerConfig.put("group.id", "orders-flow-readers");
            consumerConfig.put("auto.offset.reset", "earliest");
            // With read_committed, "in-transaction" is delivered only after its commit marker is
            // read, so it shows up only if the marker survives the flow.
            consumerConfig.put("isolation.level", "read_committed");
            Map<String, String> headers = new HashMap<>();
            List<String> values = new ArrayList<>();
            try (var consumer = new KafkaConsumer<String, String>(consumerConfig)) {
                consumer.subscribe(List.of("orders-flow"));
                // Up to 30 polls of 500 ms, stopping once both records have arrived; headers from
                // all records are merged into one map, and later values overwrite earlier ones.
                for (int poll = 0; poll < 30 && values.size() < 2; poll++) {
                    consumer.poll(Duration.ofMillis(500)).forEach(record -> {
                        values.add(record.value());
                        record.headers().forEach(h -> headers.put(h.key(), new String(h.value())));
                    });
                }
            }
            // The subscribe flow is expected to add headers naming the anonymous principal and the
            // plan "orders-key-less", and to deliver exactly the two records in order.
            assertThat(headers).containsEntry("x-gateway-principal", "ANONYMOUS").containsEntry("x-gateway-plan", "orders-key-less");
            assertThat(values).containsExactly("kept", "in-transaction");

            // A client with the id "blocked-client", which the flow is expected to refuse; the 3 s
            // timeouts keep the failure short.
            Map<String, Object> blocked = NativeKafkaExampleTest.client("orders", gateway.port());
            blocked.put("client.id", "blocked-client");
            blocked.put("default.api.timeout.ms", "3000");
            blocked.put("request.timeout.ms", "3000");
            try (var admin = Admin.create(blocked)) {
                // Only the ExecutionException is checked; its cause is not pinned.
                assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).isInstanceOf(ExecutionException.class);
            }
            try (var fromElsewhere = tlsFrom("127.0.0.2", "orders")) {
                assertThatThrownBy(() -> NativeKafkaExampleTest.apiVersions(fromElsewhere)).isInstanceOf(EOFException.class);
            }
        } finally {
            // Runs even when an assertion fails, so the orders API never remains deployed for the
            // other tests.
            gateway.undeploy(orders);
        }
    }

    /** A TLS connection to the gateway from that local address, to the API of that host, trusting any certificate. */
    static SSLSocket tlsFrom(String localAddress, String host) throws Exception {
        // The socket is bound to the chosen local address on any free port before connecting, so
        // the gateway sees that address as the source.
        var plain = new Socket();
        plain.bind(new InetSocketAddress(localAddress, 0));
        plain.connect(new InetSocketAddress("127.0.0.1", gateway.port()));
        // This trust manager accepts any chain, so the test does not need to load the gateway's
        // certificate.
        var trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        var tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { trustAll }, null);
        // TLS is layered over the already connected socket; the host name passed here is sent as
        // the TLS server name, for example "orders." plus DOMAIN, and true closes the plain socket
        // along with this one.
        var socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, host + "." + NativeKafkaExample.DOMAIN, gateway.port(), true);
        // Reads fail after 10 s instead of blocking the test.
        socket.setSoTimeout(10_000);
        return socket;
    }
}
