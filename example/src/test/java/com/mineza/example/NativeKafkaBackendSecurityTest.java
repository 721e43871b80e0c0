/*
 * Runs real Kafka clients through the gateway to a broker that demands SASL over TLS, checking
 * both the gateway's own login with each mechanism and the delegate mode, where the client's
 * credentials are passed on and the broker decides. One broker and one gateway are shared by all
 * tests and closed after them, gateway first. Each test deploys its own API and undeploys it in a
 * finally block, so the host name is free again for the next test or iteration. Client
 * configurations, TLS sockets and hand-framed requests come from the static helpers of
 * NativeKafkaExampleTest.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gateway's connections to a broker that asks for TLS and SASL: its own logins, and the clients' relayed. */
class NativeKafkaBackendSecurityTest {

    private static InProcessKafkaBroker broker;
    private static NativeKafkaExample gateway;

    @BeforeAll
    static void start() throws Exception {
        // The broker offers four SASL mechanisms and the user table the gateway logs in with;
        // tests reach it only through bootstrapServers(), never through the port given here.
        broker = new InProcessKafkaBroker(0, "SASL_SSL", List.of("PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512", "OAUTHBEARER"), NativeKafkaExample.BROKER_USERS);
        // The gateway listens on a port found free beforehand, passed as a string because every
        // setting in the map is a string.
        gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort())));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        broker.close();
    }

    @Test
    void the_gateway_logs_in_to_the_broker_over_tls_with_plain_scram_and_an_oauthbearer_token() throws Exception {
        // "OAUTHBEARER_TOKEN" is the name the gateway's backend security takes, while the broker
        // lists the mechanism as "OAUTHBEARER"; each pass deploys and undeploys the same "orders"
        // API.
        for (String mechanism : new String[] { "PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512", "OAUTHBEARER_TOKEN" }) {
            // The key-less plan lets the client in over plain TLS, so a failure here can only come
            // from the gateway's own login to the broker.
            var orders = gateway.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less", NativeKafkaExample.backendSecurity("SASL_SSL", mechanism)));
            // describeCluster needs a broker answer relayed by the gateway, so a refused gateway
            // login fails this line, labelled with the mechanism.
            try (var admin = Admin.create(NativeKafkaExampleTest.client("orders", gateway.port()))) {
                assertThat(admin.describeCluster().clusterId().get()).as(mechanism).isNotBlank();
            }
            Map<String, Object> producer = NativeKafkaExampleTest.client("orders", gateway.port());
            producer.put("key.serializer", StringSerializer.class);
            producer.put("value.serializer", StringSerializer.class);
            try (var records = new KafkaProducer<String, String>(producer)) {
                // Each mechanism writes to its own topic, so the record sent is the first in that
                // topic and its offset must be zero.
                assertThat(records.send(new ProducerRecord<>("backend-" + mechanism, "sent over " + mechanism)).get().offset()).as(mechanism).isZero();
            } finally {
                // Undeploying in finally frees the "orders" host even when an assertion fails, so
                // the next mechanism can deploy it again.
                gateway.undeploy(orders);
            }
        }
    }

    @Test
    void delegate_to_broker_relays_the_clients_own_credentials_and_the_broker_decides() throws Exception {
        var accounts = gateway.deploy(NativeKafkaExample.api("accounts", broker.bootstrapServers(), "key-less", NativeKafkaExample.backendSecurity("SASL_SSL", "DELEGATE_TO_BROKER")));
        try {
            // The same client config is tried with the right password, then with a wrong one, to
            // show that the verdict is the broker's.
            for (String password : new String[] { "alice-secret", "wrong-secret" }) {
                Map<String, Object> client = NativeKafkaExampleTest.client("accounts", gateway.port());
                client.put("security.protocol", "SASL_SSL");
                client.put("sasl.mechanism", "PLAIN");
                client.put("sasl.jaas.config", PlainLoginModule.class.getName() + " required username=\"alice\" password=\"" + password + "\";");
                // The admin is closed by hand rather than by try-with-resources so the close can
                // be bounded at 500 ms, which keeps the refused-login round short.
                var admin = Admin.create(client);
                try {
                    if (password.equals("alice-secret")) {
                        assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
                    } else {
                        // The broker's refusal reaches the client as a
                        // SaslAuthenticationException, as it would with a direct connection.
                        assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).hasCauseInstanceOf(SaslAuthenticationException.class);
                    }
                } finally {
                    admin.close(Duration.ofMillis(500));
                }
            }
        } finally {
            gateway.undeploy(accounts);
        }
    }

    @Test
    void delegate_to_broker_closes_the_connection_of_a_client_without_sasl_as_the_broker_does() throws Exception {
        var accounts = gateway.deploy(NativeKafkaExample.api("accounts", broker.bootstrapServers(), "key-less", NativeKafkaExample.backendSecurity("SASL_SSL", "DELEGATE_TO_BROKER")));
        // A raw TLS socket with no SASL handshake, so the next request reaches the gateway
        // unauthenticated.
        try (var socket = NativeKafkaExampleTest.tls("accounts", gateway.port())) {
            // ApiVersions is exchanged first and gets an answer before any authentication.
            NativeKafkaExampleTest.apiVersions(socket);
            // a Metadata request before any SASL step: no answer, the connection closed
            NativeKafkaExampleTest.send(socket, new RequestHeader(ApiKeys.METADATA, (short) 12, "test", 2), new MetadataRequest.Builder(List.of(), true).build((short) 12));
            // readInt hits end of stream before reading any of the four size bytes, which shows
            // that no response frame was sent before the close.
            assertThatThrownBy(() -> new DataInputStream(socket.getInputStream()).readInt()).isInstanceOf(EOFException.class);
        } finally {
            gateway.undeploy(accounts);
        }
    }
}
