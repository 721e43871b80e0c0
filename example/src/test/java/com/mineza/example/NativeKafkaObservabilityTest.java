package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.gravitee.node.api.healthcheck.ProbeManager;
import io.gravitee.node.api.healthcheck.Result;
import io.vertx.micrometer.backends.BackendRegistries;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Probes, connection limit, metrics, reporting, tracing and topic identity of the example's gateway, with real clients and broker. */
class NativeKafkaObservabilityTest {

    private static InProcessKafkaBroker broker;

    @BeforeAll
    static void start() throws Exception {
        broker = new InProcessKafkaBroker(0);
    }

    @AfterAll
    static void stop() {
        broker.close();
    }

    static NativeKafkaExample gateway(int port, String... settings) throws Exception {
        Map<String, Object> all = new HashMap<>();
        all.put("kafka.port", String.valueOf(port));
        for (int i = 0; i < settings.length; i += 2) {
            all.put(settings[i], settings[i + 1]);
        }
        var gateway = new NativeKafkaExample(all);
        gateway.deploy(NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less"));
        return gateway;
    }

    static Result check(NativeKafkaExample gateway, String probe) throws Exception {
        var found = gateway.bean(ProbeManager.class).getProbes().stream().filter(p -> p.id().equals(probe)).findFirst().orElseThrow();
        return found.check().toCompletableFuture().get();
    }

    @Test
    void the_liveness_probe_reaches_the_kafka_server_over_tcp_or_as_a_kafka_client() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = gateway(port)) {
            assertThat(check(gateway, "kafka-server").isHealthy()).isTrue();
        }
        assertThat(NativeKafkaExampleTest.listening(port)).isFalse();
        try (var gateway = gateway(port, "kafka.probe.protocol", "kafka",
            "kafka.probe.properties.bootstrap.servers", "orders.kafka.local:" + port,
            "kafka.probe.properties.security.protocol", "SSL",
            "kafka.probe.properties.ssl.truststore.location", "src/main/resources/kafka/client-truststore.p12",
            "kafka.probe.properties.ssl.truststore.password", "kafka-example")) {
            var result = check(gateway, "kafka-server");
            assertThat(result.isHealthy()).isTrue();
            assertThat(result.message()).startsWith("Kafka listener answers for cluster");
        }
    }

    @Test
    void past_the_connection_limit_a_connection_is_refused_and_readiness_and_capacity_follow_the_count() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = gateway(port, "kafka.maxConnections", "2", "kafka.readiness.enabled", "true", "services.metrics.enabled", "true")) {
            var registry = BackendRegistries.getDefaultNow();
            assertThat(registry.get("kafka_gateway_connection_limit").gauge().value()).isEqualTo(2.0);
            assertThat(check(gateway, "kafka-readiness").isHealthy()).isTrue();
            try (var first = NativeKafkaExampleTest.tls("orders", port)) {
                NativeKafkaExampleTest.apiVersions(first);
                try (var second = NativeKafkaExampleTest.tls("orders", port)) {
                    NativeKafkaExampleTest.apiVersions(second);
                    assertThat(registry.get("kafka_gateway_connection_usage").gauge().value()).isEqualTo(1.0);
                    assertThat(check(gateway, "kafka-readiness").isHealthy()).isFalse();
                    try (var third = NativeKafkaExampleTest.tls("orders", port)) {
                        assertThatThrownBy(() -> NativeKafkaExampleTest.apiVersions(third)).isInstanceOf(IOException.class);
                    }
                }
                // ready again once the count is back to 80% of the limit
                for (int attempt = 0; attempt < 50 && !check(gateway, "kafka-readiness").isHealthy(); attempt++) {
                    Thread.sleep(100);
                }
                assertThat(check(gateway, "kafka-readiness").message()).startsWith("ready: 1/2 connections");
            }
        }
    }

    @Test
    void invalid_readiness_or_limit_settings_fail_the_start() {
        assertThatThrownBy(() -> new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()),
            "kafka.readiness.notReadyPercent", "50", "kafka.readiness.readyPercent", "60")))
            .hasRootCauseInstanceOf(IllegalStateException.class).rootCause().hasMessageContaining("kafka.readiness.readyPercent");
        assertThatThrownBy(() -> new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()), "kafka.maxConnections", "-1")))
            .hasRootCauseInstanceOf(IllegalStateException.class).rootCause().hasMessageContaining("kafka.maxConnections");
    }
}
