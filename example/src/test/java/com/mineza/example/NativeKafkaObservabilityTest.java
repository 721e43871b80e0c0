/*
 * Tests the gateway's operational side: health probes, the connection limit and readiness,
 * Micrometer meters read from the Vert.x default registry, reporter events captured by
 * InMemoryReporter, and OpenTelemetry spans captured by InMemorySpanExporter. Only the broker is
 * shared. Each test builds its own gateway through gateway(port, settings), which deploys the
 * key-less "orders" API, and closes it at the end. Reported events and finished spans arrive
 * asynchronously, so the tests poll in bounded sleep loops before asserting. The static helpers
 * filter the reported events by type, topic or connection status.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.gravitee.definition.model.v4.nativeapi.NativeAnalytics;
import io.gravitee.node.api.healthcheck.ProbeManager;
import io.gravitee.node.api.healthcheck.Result;
import io.gravitee.reporter.api.v4.metric.Metrics;
import io.gravitee.reporter.api.v4.metric.event.OperationEventMetrics;
import io.gravitee.reporter.api.v4.metric.event.TopicEventMetrics;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.vertx.micrometer.backends.BackendRegistries;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.AppInfoParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.kafka.InMemoryReporter;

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

    /**
     * Settings come as alternating key and value: ("kafka.maxConnections", "2") adds one entry. An
     * odd count fails with ArrayIndexOutOfBoundsException, and a pair naming "kafka.port"
     * overrides the port argument because it is put later.
     */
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
        // Finds the probe by id among the ProbeManager bean's probes; if it is absent, orElseThrow
        // fails the test.
        var found = gateway.bean(ProbeManager.class).getProbes().stream().filter(p -> p.id().equals(probe)).findFirst().orElseThrow();
        // Waits for the probe's asynchronous result.
        return found.check().toCompletableFuture().get();
    }

    @Test
    void the_liveness_probe_reaches_the_kafka_server_over_tcp_or_as_a_kafka_client() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = gateway(port)) {
            assertThat(check(gateway, "kafka-server").isHealthy()).isTrue();
        }
        // Checked once with no retry: after close the port must already refuse connections.
        assertThat(NativeKafkaExampleTest.listening(port)).isFalse();
        // This round switches the probe to the Kafka protocol. Every "kafka.probe.properties."
        // setting becomes a client property, and the probe connects to the gateway's own TLS
        // listener under the "orders" host name.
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
        // A limit of 2, with readiness and metrics turned on so the probe and the gauges exist.
        try (var gateway = gateway(port, "kafka.maxConnections", "2", "kafka.readiness.enabled", "true", "services.metrics.enabled", "true")) {
            var registry = BackendRegistries.getDefaultNow();
            assertThat(registry.get("kafka_gateway_connection_limit").gauge().value()).isEqualTo(2.0);
            assertThat(check(gateway, "kafka-readiness").isHealthy()).isTrue();
            try (var first = NativeKafkaExampleTest.tls("orders", port)) {
                NativeKafkaExampleTest.apiVersions(first);
                try (var second = NativeKafkaExampleTest.tls("orders", port)) {
                    NativeKafkaExampleTest.apiVersions(second);
                    // Usage is a fraction of the limit: 2 open out of 2 gives 1.0.
                    assertThat(registry.get("kafka_gateway_connection_usage").gauge().value()).isEqualTo(1.0);
                    assertThat(check(gateway, "kafka-readiness").isHealthy()).isFalse();
                    try (var third = NativeKafkaExampleTest.tls("orders", port)) {
                        // The third socket is created, but the exchange fails with an IOException
                        // because the gateway does not serve it.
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
        // A not-ready percent below the ready percent is refused at construction, and the root
        // cause names the setting at fault.
        assertThatThrownBy(() -> new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()),
            "kafka.readiness.notReadyPercent", "50", "kafka.readiness.readyPercent", "60")))
            .hasRootCauseInstanceOf(IllegalStateException.class).rootCause().hasMessageContaining("kafka.readiness.readyPercent");
        // A negative limit is refused in the same way.
        assertThatThrownBy(() -> new NativeKafkaExample(Map.of("kafka.port", String.valueOf(InProcessKafkaBroker.freePort()), "kafka.maxConnections", "-1")))
            .hasRootCauseInstanceOf(IllegalStateException.class).rootCause().hasMessageContaining("kafka.maxConnections");
    }

    @Test
    void what_a_client_produced_and_fetched_by_topic_id_shows_in_the_reported_figures_and_meters() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        var analytics = new NativeAnalytics();
        // Reporter metrics are turned on in the API definition's analytics, which is set before
        // the definition is deployed below.
        analytics.setReporterMetricsEnabled(true);
        var definition = NativeKafkaExample.api("orders", broker.bootstrapServers(), "key-less");
        definition.setAnalytics(analytics);
        var gateway = new NativeKafkaExample(Map.of("kafka.port", String.valueOf(port), "services.metrics.enabled", "true",
            "services.metrics.kafka.activeConnections.enabled", "true"));
        try {
            gateway.deploy(definition);
            var registry = BackendRegistries.getDefaultNow();
            Map<String, Object> producer = NativeKafkaExampleTest.client("orders", port);
            producer.put("key.serializer", StringSerializer.class);
            producer.put("value.serializer", StringSerializer.class);
            try (var records = new KafkaProducer<String, String>(producer)) {
                for (int i = 0; i < 3; i++) {
                    // Three records, each awaited, give the expected count of 3 in the counters
                    // and the reported events.
                    records.send(new ProducerRecord<>("metered", "k", "record " + i)).get();
                }
            }
            Map<String, Object> consumer = NativeKafkaExampleTest.client("orders", port);
            consumer.put("key.deserializer", StringDeserializer.class);
            consumer.put("value.deserializer", StringDeserializer.class);
            // A fixed client id lets the test find this connection's gauge by its tag.
            consumer.put("client.id", "metered-reader");
            try (var records = new KafkaConsumer<String, String>(consumer)) {
                var partition = new TopicPartition("metered", 0);
                // Uses assign and seekToBeginning instead of a group, so the three records are
                // read from offset 0 without a group join.
                records.assign(List.of(partition));
                records.seekToBeginning(List.of(partition));
                int fetched = 0;
                for (int poll = 0; poll < 20 && fetched < 3; poll++) {
                    fetched += records.poll(Duration.ofMillis(500)).count();
                }
                assertThat(fetched).isEqualTo(3);
                // the client's id and software, as its ApiVersions request names them
                var gauge = registry.get("kafka_active_connections").tag("client_id", "metered-reader").gauge().getId();
                assertThat(gauge.getTag("client_software_name")).isEqualTo("apache-kafka-java");
                assertThat(gauge.getTag("client_software_version")).isEqualTo(AppInfoParser.getVersion());
            }
            // The produce is counted on the client side of the gateway and the fetch on the broker
            // side; both equal the three records.
            assertThat(registry.get("kafka_downstream_produce_topic_records_total").counter().count()).isEqualTo(3.0);
            assertThat(registry.get("kafka_upstream_fetch_topic_records_total").counter().count()).isEqualTo(3.0);

            var reporter = gateway.bean(InMemoryReporter.class);
            // topics, operations and connections are reported each in their own window
            for (int attempt = 0; attempt < 150 && (subscribed(reporter, "metered") < 3 || disconnected(reporter).stream().noneMatch(m -> m.getAdditionalKeywordMetrics().containsValue("metered-reader"))
                || !operations(reporter).containsAll(List.of("PRODUCE", "FETCH", "METADATA"))); attempt++) {
                Thread.sleep(100);
            }
            List<TopicEventMetrics> topics = reporter.reported().stream()
                .filter(TopicEventMetrics.class::isInstance).map(TopicEventMetrics.class::cast).filter(t -> "metered".equals(t.getTopic())).toList();
            // Increments can be null in events that did not touch that figure, so orZero makes
            // them count as zero in the sums.
            assertThat(topics.stream().mapToLong(t -> orZero(t.getDownstreamPublishMessagesCountIncrement())).sum()).isEqualTo(3);
            assertThat(topics.stream().mapToLong(t -> orZero(t.getUpstreamPublishMessageBytesIncrement())).sum()).isPositive();
            // the fetches name the topic by id: the records are counted under its name
            assertThat(subscribed(reporter, "metered")).isEqualTo(3);
            assertThat(topics.stream().mapToLong(t -> orZero(t.getDownstreamSubscribeMessageBytesIncrement())).sum()).isPositive();
            assertThat(operations(reporter)).contains("PRODUCE", "FETCH", "METADATA");
            // the connection's report when it closes counts its requests by key
            assertThat(disconnected(reporter)).anySatisfy(metrics -> assertThat(metrics.getAdditionalMetrics()).containsEntry("long_native-kafka_requests_PRODUCE", 3L));
            assertThat(disconnected(reporter)).anySatisfy(metrics -> assertThat(metrics.getAdditionalKeywordMetrics())
                .containsEntry("keyword_native-kafka_client-id", "metered-reader")
                .containsEntry("keyword_native-kafka_client-software-name", "apache-kafka-java")
                .containsEntry("keyword_native-kafka_client-software-version", AppInfoParser.getVersion()));
        } finally {
            // Closed in finally rather than by try-with-resources, so the gateway is closed even
            // if deploy itself fails.
            gateway.close();
        }
    }

    @Test
    void a_fetch_by_the_id_of_a_topic_the_gateway_has_not_seen_is_reported_under_its_name_once_the_backend_is_asked() throws Exception {
        // the topic, its id and its records straight from the broker: the gateways below never see its Metadata
        Uuid id;
        // The topic is created and filled directly at the broker, so the gateways under test never
        // see a Metadata response that maps this id to its name.
        try (var admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()))) {
            admin.createTopics(List.of(new NewTopic("unseen", 1, (short) 1))).all().get();
            id = admin.describeTopics(List.of("unseen")).allTopicNames().get().get("unseen").topicId();
        }
        try (var records = new KafkaProducer<String, String>(Map.of("bootstrap.servers", broker.bootstrapServers(),
            "key.serializer", StringSerializer.class, "value.serializer", StringSerializer.class))) {
            records.send(new ProducerRecord<>("unseen", "k", "one")).get();
            records.send(new ProducerRecord<>("unseen", "k", "two")).get();
        }
        // with the setting the id is looked up at the broker; without it the records go under the id
        for (var lookedUp : List.of(true, false)) {
            // With kafka.backendMetadataMaxAge set, the gateway may resolve the unknown id at the
            // broker; without it, the round expects the records under the id string.
            String[] settings = lookedUp ? new String[] {"services.metrics.enabled", "true", "kafka.backendMetadataMaxAge", "60"}
                : new String[] {"services.metrics.enabled", "true"};
            try (var gateway = gateway(InProcessKafkaBroker.freePort(), settings);
                var socket = NativeKafkaExampleTest.tls("orders", gateway.port())) {
                // Fetch version 13 names the topic by id only: partition 0 from offset 0, log
                // start 0, up to 1 MiB, no leader epoch, with a 100 ms max wait and 1 minimum
                // byte.
                var fetch = FetchRequest.Builder.forConsumer((short) 13, 100, 1, Map.of(new TopicPartition("unseen", 0),
                    new FetchRequest.PartitionData(id, 0, 0, 1 << 20, Optional.empty()))).build((short) 13);
                var fetched = (FetchResponse) NativeKafkaExampleTest.exchange(socket, new RequestHeader(ApiKeys.FETCH, (short) 13, "by-id", 1), fetch);
                // The response still names the topic by id, unchanged by the gateway.
                assertThat(fetched.data().responses()).singleElement().satisfies(topic -> assertThat(topic.topicId()).isEqualTo(id));
                var reporter = gateway.bean(InMemoryReporter.class);
                // Sums under both the name and the id, so the wait ends whichever way the records
                // were filed.
                for (int attempt = 0; attempt < 150 && subscribed(reporter, "unseen") + subscribed(reporter, id.toString()) < 2; attempt++) {
                    Thread.sleep(100);
                }
                // Exactly the two records under the expected key, which also shows that none went
                // under the other one.
                assertThat(subscribed(reporter, lookedUp ? "unseen" : id.toString())).isEqualTo(2);
            }
        }
    }

    @Test
    void records_the_broker_refuses_are_counted_as_failed_under_their_error_and_accepted_ones_are_not() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = gateway(port, "services.metrics.enabled", "true");
             var admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrapServers()))) {
            // The topic accepts at most 1024 bytes per message, so the 4096-character value below
            // is refused.
            admin.createTopics(List.of(new NewTopic("bounded", 1, (short) 1).configs(Map.of("max.message.bytes", "1024")))).all().get();
            Map<String, Object> producer = NativeKafkaExampleTest.client("orders", port);
            producer.put("key.serializer", StringSerializer.class);
            producer.put("value.serializer", StringSerializer.class);
            // With no retries, the refused record is sent once and counted once.
            producer.put("retries", 0);
            try (var records = new KafkaProducer<String, String>(producer)) {
                records.send(new ProducerRecord<>("bounded", "small")).get();
                assertThatThrownBy(() -> records.send(new ProducerRecord<>("bounded", "x".repeat(4096))).get())
                    .hasCauseInstanceOf(RecordTooLargeException.class);
            }
            var registry = BackendRegistries.getDefaultNow();
            // Only one failed-records counter exists, tagged with the broker's error code and
            // counting the single refused record; the accepted record adds none.
            assertThat(registry.find("kafka_upstream_produce_topic_records_failed_total").counters()).singleElement().satisfies(failed -> {
                assertThat(failed.getId().getTag("error")).isEqualTo("MESSAGE_TOO_LARGE");
                assertThat(failed.count()).isEqualTo(1.0);
            });
            // The failed bytes exceed 4096 because the batch carries record and batch overhead on
            // top of the value.
            assertThat(registry.get("kafka_upstream_produce_topic_record_bytes_failed").tag("error", "MESSAGE_TOO_LARGE").counter().count())
                .isGreaterThan(4096);
        }
    }

    @Test
    void the_connection_its_authentication_the_broker_connect_and_each_request_are_traced() throws Exception {
        int port = InProcessKafkaBroker.freePort();
        try (var gateway = gateway(port, "services.tracing.enabled", "true")) {
            try (var admin = Admin.create(NativeKafkaExampleTest.client("orders", port))) {
                assertThat(admin.describeCluster().clusterId().get()).isNotBlank();
            }
            var exporter = gateway.bean(InMemorySpanExporter.class);
            // the admin's connections are closed: the one that carried its Metadata request is looked at
            for (int attempt = 0; attempt < 50 && metadataConnection(exporter.getFinishedSpanItems()).isEmpty(); attempt++) {
                Thread.sleep(100);
            }
            var spans = exporter.getFinishedSpanItems();
            var root = metadataConnection(spans).orElseThrow();
            assertThat(root.getKind()).isEqualTo(SpanKind.SERVER);
            assertThat(root.getAttributes().get(AttributeKey.stringKey("gravitee.api.id"))).isEqualTo("orders-api");
            // Direct children only: spans whose parent is the connection span.
            var children = spans.stream().filter(span -> span.getParentSpanId().equals(root.getSpanId())).toList();
            assertThat(children).extracting(SpanData::getName).contains("Authentication", "Broker connect", "API_VERSIONS", "METADATA");
            assertThat(children).filteredOn(span -> span.getName().equals("Broker connect")).singleElement()
                .satisfies(span -> assertThat(span.getKind()).isEqualTo(SpanKind.CLIENT));
            assertThat(children).filteredOn(span -> span.getName().equals("METADATA")).first()
                .satisfies(span -> assertThat(span.getAttributes().get(AttributeKey.stringKey("kafka.api.key"))).isEqualTo("METADATA"));
        }
    }

    /**
     * The admin may open more than one connection, so this picks the first "Kafka connection" span
     * that has a direct METADATA child.
     */
    static java.util.Optional<SpanData> metadataConnection(List<SpanData> spans) {
        return spans.stream().filter(span -> span.getName().equals("Kafka connection"))
            .filter(root -> spans.stream().anyMatch(span -> span.getName().equals("METADATA") && span.getParentSpanId().equals(root.getSpanId())))
            .findFirst();
    }

    static List<String> operations(InMemoryReporter reporter) {
        return reporter.reported().stream().filter(OperationEventMetrics.class::isInstance).map(o -> ((OperationEventMetrics) o).getOperation()).toList();
    }

    /**
     * Treats a missing increment as zero so that sums over events never unbox a null.
     */
    static long orZero(Long value) {
        return value == null ? 0 : value;
    }

    /**
     * Sums the subscribed record counts of the topic events whose topic string equals the
     * argument, which may be a name or an id string.
     */
    static long subscribed(InMemoryReporter reporter, String topic) {
        return reporter.reported().stream().filter(TopicEventMetrics.class::isInstance).map(TopicEventMetrics.class::cast)
            .filter(t -> topic.equals(t.getTopic())).mapToLong(t -> orZero(t.getDownstreamSubscribeMessagesCountIncrement())).sum();
    }

    /**
     * Keeps the reporter's connection Metrics whose connection-status keyword is DISCONNECTED, the
     * report sent when a connection closes.
     */
    static List<Metrics> disconnected(InMemoryReporter reporter) {
        return reporter.reported().stream().filter(Metrics.class::isInstance).map(Metrics.class::cast)
            .filter(m -> "DISCONNECTED".equals(m.getAdditionalKeywordMetrics().get("keyword_native-kafka_connection-status"))).toList();
    }
}
