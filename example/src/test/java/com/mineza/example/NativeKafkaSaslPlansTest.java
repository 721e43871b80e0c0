package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import com.mineza.reactor.nativekafka.client.authentication.OauthbearerCustomTokenCallbackHandler;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plans over SASL through the example's gateway: real Kafka clients log in with SASL over TLS, a real broker behind. */
class NativeKafkaSaslPlansTest {

    private static InProcessKafkaBroker broker;
    private static NativeKafkaExample gateway;

    @BeforeAll
    static void start() throws Exception {
        broker = new InProcessKafkaBroker(0);
        // SASL sessions last 1.5 s at most: the clients authenticate again before then
        gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()), "kafka.connections.max.reauth.ms", "1500"));
        gateway.deploy(NativeKafkaExample.api("payments", broker.bootstrapServers(), "api-key"));
        gateway.deploy(NativeKafkaExample.api("accounts", broker.bootstrapServers(), "oauth2"));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        broker.close();
    }

    /** A client of the API with that host, logging in over SASL with the mechanism and the JAAS line. */
    static Map<String, Object> saslClient(String host, String mechanism, String jaas) {
        Map<String, Object> config = NativeKafkaExampleTest.client(host, gateway.port());
        config.put("security.protocol", "SASL_SSL");
        config.put("sasl.mechanism", mechanism);
        config.put("sasl.jaas.config", jaas);
        return config;
    }

    /** A client of the API with that host, logging in over OAUTHBEARER with the token. */
    static Map<String, Object> bearerClient(String host, String token) {
        Map<String, Object> config = saslClient(host, "OAUTHBEARER", OAuthBearerLoginModule.class.getName() + " required;");
        config.put("sasl.login.callback.handler.class", OauthbearerCustomTokenCallbackHandler.class);
        config.put("gravitee.oauthBearer.customToken", token);
        return config;
    }

    static String login(Class<?> loginModule, String user, String password) {
        return loginModule.getName() + " required username=\"" + user + "\" password=\"" + password + "\";";
    }

    @Test
    void an_api_key_plan_admits_the_right_key_over_plain_and_scram_and_refuses_a_wrong_one() throws Exception {
        for (String mechanism : new String[] { "PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512" }) {
            Class<?> module = mechanism.equals("PLAIN") ? PlainLoginModule.class : ScramLoginModule.class;
            String key = NativeKafkaExample.API_KEY;
            try (var admin = Admin.create(saslClient("payments", mechanism, login(module, key, key)))) {
                assertThat(admin.describeCluster().clusterId().get()).as(mechanism).isNotBlank();
            }
            try (var admin = Admin.create(saslClient("payments", mechanism, login(module, "wrong-key", "wrong-key")))) {
                assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).as(mechanism).hasCauseInstanceOf(SaslAuthenticationException.class);
            }
        }
    }

    @Test
    void an_oauth2_plan_admits_a_valid_token_and_refuses_an_invalid_or_expired_one() throws Exception {
        try (var admin = Admin.create(bearerClient("accounts", NativeKafkaExample.jwt("alice", Duration.ofMinutes(5))))) {
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
        }
        var otherSecret = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().subject("alice").expirationTime(new Date(System.currentTimeMillis() + 300_000)).build());
        otherSecret.sign(new MACSigner("another-secret-of-at-least-32-bytes"));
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
            for (int attempt = 0; attempt < 50 && metric(admin.metrics(), "successful-reauthentication-total") < 1; attempt++) {
                assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
                Thread.sleep(100);
            }
            assertThat(metric(admin.metrics(), "successful-reauthentication-total")).isGreaterThanOrEqualTo(1);
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
        }
        try (var admin = Admin.create(bearerClient("accounts", NativeKafkaExample.jwt("alice", Duration.ofSeconds(3))))) {
            assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
            long start = System.currentTimeMillis();
            Throwable ended = null;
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

    static double metric(Map<MetricName, ? extends Metric> metrics, String name) {
        return metrics.entrySet().stream().filter(e -> e.getKey().name().equals(name)).mapToDouble(e -> (double) e.getValue().metricValue()).sum();
    }
}
