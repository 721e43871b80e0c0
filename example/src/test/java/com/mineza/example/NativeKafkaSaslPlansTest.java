package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.SaslAuthenticationException;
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
        gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort())));
        gateway.deploy(NativeKafkaExample.api("payments", broker.bootstrapServers(), "api-key"));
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
}
