/*
 * Starts two in-process brokers as separate clusters and deploys a virtual cluster API, "mesh",
 * over both, then creates topics directly on each cluster. Tests drive admin, producer and
 * consumer clients through the gateway, then use direct admin connections to confirm that each
 * change landed on the cluster owning the topic. Every test works on its own topics and group ids,
 * because the clusters and the gateway are shared by all of them. Consumer tests run once with the
 * classic and once with the consumer group protocol. The last test deploys a second virtual
 * cluster over two SASL brokers and removes it in its finally block.
 */
package com.mineza.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.GroupType;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.errors.SecurityDisabledException;
import org.apache.kafka.common.errors.UnsupportedSaslMechanismException;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Real Kafka clients through the example's gateway to a virtual cluster over two real brokers, each its own cluster:
 * cluster 0 (virtual broker 10001) and cluster 1 (virtual broker 20001), both behind mesh.kafka.local.
 */
class VirtualClusterExampleTest {

    /**
     * Placeholders for broker id, API host and default domain; gatewayBroker builds the same form
     * for the API host "mesh".
     */
    private static final String BROKER_HOST = "broker-{brokerId}-{apiHost}.{defaultDomain}";
    /**
     * The list index is the cluster number used by direct and createTopic: 0 for the first broker
     * and 1 for the second.
     */
    private static final List<InProcessKafkaBroker> clusters = new ArrayList<>();
    private static NativeKafkaExample gateway;

    @BeforeAll
    static void start() throws Exception {
        clusters.add(new InProcessKafkaBroker(0, true));
        clusters.add(new InProcessKafkaBroker(0, true));
        // The gateway listens on a free port and names virtual brokers with BROKER_HOST.
        gateway = new NativeKafkaExample(Map.of(
            "kafka.port", String.valueOf(InProcessKafkaBroker.freePort()),
            NativeKafkaExample.VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN, BROKER_HOST));
        // The gateway reaches both backends in plaintext with no authentication.
        gateway.deploy(NativeKafkaExample.virtualClusterApi("mesh", clusters.stream().map(InProcessKafkaBroker::bootstrapServers).toList(), "key-less",
            NativeKafkaExample.backendSecurity("PLAINTEXT", "NONE")));
        // one topic on each cluster, created on its broker
        createTopic(0, "east");
        createTopic(1, "west");
        createTopic(1, "south");
        // Each prefix belongs to one test: g- for groups, o- for offsets, p- for producers, a- for
        // admin, ga- for group admin; east topics live on cluster 0 and west topics on cluster 1.
        createTopic(0, "g-east");
        createTopic(1, "g-west");
        createTopic(0, "o-east");
        createTopic(1, "o-west");
        createTopic(0, "p-east");
        createTopic(1, "p-west");
        createTopic(1, "a-west");
        createTopic(0, "ga-east");
        createTopic(1, "ga-west");
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        clusters.forEach(InProcessKafkaBroker::close);
    }

    static Map<String, Object> client() {
        return NativeKafkaExampleTest.client("mesh", gateway.port());
    }

    static Admin direct(int cluster) {
        // Connects straight to that cluster's broker, bypassing the gateway, to check where data
        // and topics ended up.
        return Admin.create(Map.of("bootstrap.servers", clusters.get(cluster).bootstrapServers()));
    }

    static void createTopic(int cluster, String topic) throws Exception {
        try (var admin = direct(cluster)) {
            // Two partitions with replication factor 1; waiting on all() ensures the topic exists
            // before any test runs.
            admin.createTopics(List.of(new NewTopic(topic, 2, (short) 1))).all().get();
        }
    }

    static String gatewayBroker(int virtualId) {
        // For example, 10001 gives "broker-10001-mesh." followed by DOMAIN.
        return "broker-" + virtualId + "-mesh." + NativeKafkaExample.DOMAIN;
    }

    static KafkaProducer<String, String> producer(Map<String, Object> settings) {
        Map<String, Object> config = client();
        config.put("key.serializer", StringSerializer.class);
        config.put("value.serializer", StringSerializer.class);
        // Settings are applied last, so they override the defaults above.
        config.putAll(settings);
        return new KafkaProducer<>(config);
    }

    static void produce(String topic, String... values) throws Exception {
        try (var producer = producer(Map.of())) {
            for (String value : values) {
                // The value doubles as the key; each send is awaited so the records are written in
                // order.
                producer.send(new ProducerRecord<>(topic, value, value)).get();
            }
        }
    }

    /** Consumes (from the earliest offset, committed records only) until that many records came, commits, and returns them as topic:value. */
    static List<String> consume(String group, String protocol, List<String> topics, int count) {
        List<String> values = new ArrayList<>();
        try (var consumer = consumer(group, protocol)) {
            consumer.subscribe(topics);
            // Up to 60 polls of 250 ms, about 15 s, so it can return fewer than count records;
            // callers assert the result.
            for (int poll = 0; poll < 60 && values.size() < count; poll++) {
                consumer.poll(Duration.ofMillis(250)).forEach(record -> values.add(record.topic() + ":" + record.value()));
            }
            // Commits the positions reached, even when nothing was read, so a later call with the
            // same group resumes from there.
            consumer.commitSync();
        }
        return values;
    }

    static KafkaConsumer<String, String> consumer(String group, String protocol) {
        Map<String, Object> config = client();
        config.put("key.deserializer", StringDeserializer.class);
        config.put("value.deserializer", StringDeserializer.class);
        config.put("group.id", group);
        // Either "classic" or "consumer", which selects the group protocol; the tests run both.
        config.put("group.protocol", protocol);
        config.put("auto.offset.reset", "earliest");
        // Offsets are committed only by the explicit commitSync in consume.
        config.put("enable.auto.commit", "false");
        config.put("isolation.level", "read_committed");
        return new KafkaConsumer<>(config);
    }

    @Test
    void the_bootstrap_serves_merged_metadata_and_coordinators_on_virtual_brokers_at_the_gateway() throws Exception {
        try (var admin = Admin.create(client())) {
            var cluster = admin.describeCluster();
            // Exactly two virtual nodes, 10001 and 20001, both at the gateway's port.
            assertThat(cluster.nodes().get()).extracting(Node::id, Node::host, Node::port).containsExactlyInAnyOrder(
                org.assertj.core.groups.Tuple.tuple(10001, gatewayBroker(10001), gateway.port()),
                org.assertj.core.groups.Tuple.tuple(20001, gatewayBroker(20001), gateway.port()));
            // one cluster id of the virtual cluster, neither backend's
            try (var first = direct(0); var second = direct(1)) {
                // The virtual cluster id must differ from both backend ids.
                assertThat(cluster.clusterId().get()).isNotIn(first.describeCluster().clusterId().get(), second.describeCluster().clusterId().get());
            }
            var topics = admin.describeTopics(List.of("east", "west")).allTopicNames().get();
            // East lives on cluster 0, so its leaders are virtual broker 10001; west's leaders
            // carry the 20001 host name.
            assertThat(topics.get("east").partitions()).extracting(TopicPartitionInfo::leader).extracting(Node::id).containsOnly(10001);
            assertThat(topics.get("west").partitions()).extracting(TopicPartitionInfo::leader).extracting(Node::host).containsOnly(gatewayBroker(20001));
            // the group's coordinator (FindCoordinator) is a virtual broker at the gateway
            Node coordinator = admin.describeConsumerGroups(List.of("readers")).all().get().get("readers").coordinator();
            // Either virtual broker may coordinate, but its host and port must be the gateway's
            // name for that id.
            assertThat(coordinator.id()).isIn(10001, 20001);
            assertThat(coordinator.host()).isEqualTo(gatewayBroker(coordinator.id()));
            assertThat(coordinator.port()).isEqualTo(gateway.port());
        }
    }

    @Test
    void topics_of_either_cluster_are_produced_and_consumed_through_one_gateway_address() throws Exception {
        try (var admin = Admin.create(client())) {
            // created through the gateway: on cluster 0
            admin.createTopics(List.of(new NewTopic("north", 1, (short) 1))).all().get();
            // south was created directly on cluster 1 and is still listed through the gateway.
            assertThat(admin.listTopics().names().get()).contains("north", "south");
        }
        try (var first = direct(0); var second = direct(1)) {
            // Direct listings show each topic on exactly one cluster.
            assertThat(first.listTopics().names().get()).contains("north").doesNotContain("south");
            assertThat(second.listTopics().names().get()).contains("south").doesNotContain("north");
        }
        try (var producer = producer(Map.of())) {
            producer.send(new ProducerRecord<>("north", "n", "to-north")).get();
            producer.send(new ProducerRecord<>("south", "s", "to-south")).get();
        }
        // A random group id starts with no committed offsets; one consumer reads from both
        // clusters.
        assertThat(consume("both-" + UUID.randomUUID(), "classic", List.of("north", "south"), 2)).containsExactlyInAnyOrder("north:to-north", "south:to-south");
    }

    @Test
    void groups_pinned_to_one_cluster_or_spanning_both_consume_with_the_classic_and_the_consumer_protocol() throws Exception {
        produce("g-east", "e1");
        produce("g-west", "w1");
        // Each protocol uses its own group names, so the second run reads from earliest instead of
        // resuming the first run's commits.
        for (String protocol : List.of("classic", "consumer")) {
            assertThat(consume("pinned-" + protocol, protocol, List.of("g-east"), 1)).as(protocol).containsExactly("g-east:e1");
            assertThat(consume("spanning-" + protocol, protocol, List.of("g-east", "g-west"), 2)).as(protocol).containsExactlyInAnyOrder("g-east:e1", "g-west:w1");
        }
    }

    @Test
    void offsets_committed_on_both_clusters_are_fetched_back_by_the_members_and_the_admin() throws Exception {
        produce("o-east", "e1");
        produce("o-west", "w1");
        for (String protocol : List.of("classic", "consumer")) {
            String group = "offsets-" + protocol;
            // Only the count is checked here; the committed offsets are checked next.
            assertThat(consume(group, protocol, List.of("o-east", "o-west"), 2)).as(protocol).hasSize(2);
            // With one record per topic, exactly one partition of each topic has a committed
            // offset above 0; the filter drops partitions committed at 0.
            try (var admin = Admin.create(client())) {
                // the group is empty now; its offsets, one per cluster, are listed still
                assertThat(admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get().entrySet())
                    .as(protocol)
                    .filteredOn(offset -> offset.getValue().offset() > 0)
                    .extracting(offset -> offset.getKey().topic())
                    .containsExactlyInAnyOrder("o-east", "o-west");
            }
        }
        // A second record per topic; the resumed groups must see only these two.
        produce("o-east", "e2");
        produce("o-west", "w2");
        for (String protocol : List.of("classic", "consumer")) {
            // a member of the group resumes from the offsets committed
            assertThat(consume("offsets-" + protocol, protocol, List.of("o-east", "o-west"), 2)).as(protocol).containsExactlyInAnyOrder("o-east:e2", "o-west:w2");
        }
    }

    @Test
    void an_idempotent_and_a_transactional_producer_write_to_either_cluster() throws Exception {
        // One idempotent producer writes to a topic on each cluster.
        try (var idempotent = producer(Map.of("enable.idempotence", "true", "acks", "all"))) {
            idempotent.send(new ProducerRecord<>("p-east", "once-east")).get();
            idempotent.send(new ProducerRecord<>("p-west", "once-west")).get();
        }
        try (var transactional = producer(Map.of("transactional.id", "payments-writer"))) {
            transactional.initTransactions();
            transactional.beginTransaction();
            // The first transaction goes to p-west, on cluster 1.
            transactional.send(new ProducerRecord<>("p-west", "committed-west")).get();
            transactional.commitTransaction();
            transactional.beginTransaction();
            transactional.send(new ProducerRecord<>("p-west", "aborted-west")).get();
            // The aborted record must not reach the read_committed consumer and is absent from the
            // expected list below.
            transactional.abortTransaction();
        }
        // a producer's transactions stay on one cluster; the same transactional id, started again, writes to the other
        try (var transactional = producer(Map.of("transactional.id", "payments-writer"))) {
            // initTransactions with the same id again; this transaction writes to p-east, on
            // cluster 0.
            transactional.initTransactions();
            transactional.beginTransaction();
            transactional.send(new ProducerRecord<>("p-east", "committed-east")).get();
            transactional.commitTransaction();
        }
        // Four records are expected, with aborted-west absent.
        assertThat(consume("payments-readers", "classic", List.of("p-east", "p-west"), 4)).containsExactlyInAnyOrder(
            "p-east:once-east", "p-west:once-west", "p-west:committed-west", "p-east:committed-east");
    }

    @Test
    @SuppressWarnings("deprecation")
    void admin_requests_reach_the_cluster_owning_the_topic_and_acl_requests_are_refused() throws Exception {
        // a-east is created through the gateway below; a-west was created directly on cluster 1.
        var east = new ConfigResource(ConfigResource.Type.TOPIC, "a-east");
        var west = new ConfigResource(ConfigResource.Type.TOPIC, "a-west");
        try (var admin = Admin.create(client())) {
            admin.createTopics(List.of(new NewTopic("a-east", 1, (short) 1))).all().get();
            // One request names topics on both clusters: a-east grows to 2 partitions and a-west
            // to 3.
            admin.createPartitions(Map.of("a-east", NewPartitions.increaseTo(2), "a-west", NewPartitions.increaseTo(3))).all().get();
            assertThat(admin.describeTopics(List.of("a-east", "a-west")).allTopicNames().get())
                .hasEntrySatisfying("a-east", topic -> assertThat(topic.partitions()).hasSize(2))
                .hasEntrySatisfying("a-west", topic -> assertThat(topic.partitions()).hasSize(3));
            // The legacy alterConfigs call is deprecated, hence the suppression; 7200000 ms is two
            // hours and 3600000 ms is one hour.
            admin.alterConfigs(Map.of(east, new Config(List.of(new ConfigEntry("retention.ms", "7200000"))))).all().get();
            admin.incrementalAlterConfigs(Map.of(west, List.of(new AlterConfigOp(new ConfigEntry("retention.ms", "3600000"), AlterConfigOp.OpType.SET)))).all().get();
            var configs = admin.describeConfigs(List.of(east, west)).all().get();
            assertThat(configs.get(east).get("retention.ms").value()).isEqualTo("7200000");
            assertThat(configs.get(west).get("retention.ms").value()).isEqualTo("3600000");

            var westZero = new TopicPartition("a-west", 0);
            try (var producer = producer(Map.of())) {
                producer.send(new ProducerRecord<>("a-west", 0, "k", "first")).get();
                producer.send(new ProducerRecord<>("a-west", 0, "k", "second")).get();
            }
            // Deletes the records below offset 1 on partition 0, so the earliest offset becomes 1.
            admin.deleteRecords(Map.of(westZero, RecordsToDelete.beforeOffset(1))).all().get();
            assertThat(admin.listOffsets(Map.of(westZero, OffsetSpec.earliest())).all().get().get(westZero).offset()).isEqualTo(1);

            admin.deleteTopics(List.of("a-east")).all().get();
            // ACL requests are expected to be refused with SecurityDisabledException.
            assertThatThrownBy(() -> admin.describeAcls(AclBindingFilter.ANY).values().get()).hasCauseInstanceOf(SecurityDisabledException.class);
        }
        // each change was made on the cluster owning the topic
        try (var first = direct(0); var second = direct(1)) {
            // Direct checks: a-east is gone from cluster 0, and a-west's config and partition
            // count changed on cluster 1.
            assertThat(first.listTopics().names().get()).doesNotContain("a-east");
            assertThat(second.describeConfigs(List.of(west)).all().get().get(west).get("retention.ms").value()).isEqualTo("3600000");
            assertThat(second.describeTopics(List.of("a-west")).allTopicNames().get().get("a-west").partitions()).hasSize(3);
        }
    }

    @Test
    void groups_pinned_or_spanning_are_listed_described_and_deleted_with_their_offsets() throws Exception {
        produce("ga-east", "e1");
        produce("ga-west", "w1");
        var westZero = new TopicPartition("ga-west", 0);
        for (String protocol : List.of("classic", "consumer")) {
            // Group names are unique per protocol.
            String pinned = "admin-pinned-" + protocol, spanning = "admin-spanning-" + protocol;
            try (var admin = Admin.create(client());
                 var pinnedMember = consumer(pinned, protocol);
                 var spanningMember = consumer(spanning, protocol)) {
                pinnedMember.subscribe(List.of("ga-east"));
                spanningMember.subscribe(List.of("ga-east", "ga-west"));
                // Each topic has two partitions, so the pinned member waits for 2 and the spanning
                // member for 4 across both clusters; up to 60 rounds of 100 ms per member.
                for (int poll = 0; poll < 60 && (pinnedMember.assignment().size() < 2 || spanningMember.assignment().size() < 4); poll++) {
                    pinnedMember.poll(Duration.ofMillis(100));
                    spanningMember.poll(Duration.ofMillis(100));
                }
                // Commits offset 1 on partition 0 of each topic, one per cluster, so the spanning
                // group has offsets on both.
                spanningMember.commitSync(Map.of(westZero, new OffsetAndMetadata(1), new TopicPartition("ga-east", 0), new OffsetAndMetadata(1)));

                // No group id containing "shadow" may appear in the listing.
                assertThat(admin.listConsumerGroups().all().get()).extracting(ConsumerGroupListing::groupId).contains(pinned, spanning)
                    .noneMatch(group -> group.contains("shadow"));
                // each group as one: its own members, their assignment over both clusters
                var described = admin.describeConsumerGroups(List.of(pinned, spanning)).all().get();
                assertThat(described.get(pinned).members()).as(protocol).singleElement()
                    .satisfies(member -> assertThat(member.assignment().topicPartitions()).hasSize(2));
                assertThat(described.get(spanning).members()).as(protocol).singleElement()
                    .satisfies(member -> assertThat(member.assignment().topicPartitions()).hasSize(4));
                // The group type must match the protocol, as GroupType.parse maps "classic" and
                // "consumer".
                assertThat(described.get(spanning).type()).as(protocol).isEqualTo(GroupType.parse(protocol));
            }
            try (var admin = Admin.create(client())) {
                // The members were closed at the end of the previous block; Kafka refuses to
                // delete offsets of a group subscribed to the topic, or to delete a group that
                // still has members.
                admin.deleteConsumerGroupOffsets(spanning, Set.of(westZero)).all().get();
                // Only the west offset is deleted; the east offset must remain.
                assertThat(admin.listConsumerGroupOffsets(spanning).partitionsToOffsetAndMetadata().get()).as(protocol)
                    .containsKey(new TopicPartition("ga-east", 0)).doesNotContainKey(westZero);
                admin.deleteConsumerGroups(List.of(pinned, spanning)).all().get();
                assertThat(admin.listConsumerGroups().all().get()).extracting(ConsumerGroupListing::groupId).doesNotContain(pinned, spanning);
            }
        }
    }

    @Test
    void delegate_to_broker_sasl_at_the_bootstrap_relays_the_clients_own_credentials_to_both_clusters() throws Exception {
        List<InProcessKafkaBroker> secured = new ArrayList<>();
        for (int cluster = 0; cluster < 2; cluster++) {
            // Two more brokers, each its own cluster, using SASL_PLAINTEXT with PLAIN and
            // SCRAM-SHA-256 and the example's broker users.
            secured.add(new InProcessKafkaBroker(0, "SASL_PLAINTEXT", List.of("PLAIN", "SCRAM-SHA-256"), NativeKafkaExample.BROKER_USERS));
        }
        // A JAAS template whose password is filled in with formatted.
        String login = PlainLoginModule.class.getName() + " required username=\"alice\" password=\"%s\";";
        try (var second = Admin.create(Map.of("bootstrap.servers", secured.get(1).bootstrapServers(), "security.protocol", "SASL_PLAINTEXT",
            "sasl.mechanism", "PLAIN", "sasl.jaas.config", login.formatted("alice-secret")))) {
            // Created directly on the second secured cluster, so vault-west exists only there.
            second.createTopics(List.of(new NewTopic("vault-west", 1, (short) 1))).all().get();
        }
        // The gateway relays each client's own SASL credentials to the backends.
        var vault = gateway.deploy(NativeKafkaExample.virtualClusterApi("vault", secured.stream().map(InProcessKafkaBroker::bootstrapServers).toList(),
            "key-less", NativeKafkaExample.backendSecurity("SASL_PLAINTEXT", "DELEGATE_TO_BROKER")));
        try {
            // The right password, then a wrong one, each with a new admin client.
            for (String password : List.of("alice-secret", "wrong-secret")) {
                Map<String, Object> config = NativeKafkaExampleTest.client("vault", gateway.port());
                config.put("security.protocol", "SASL_SSL");
                config.put("sasl.mechanism", "PLAIN");
                config.put("sasl.jaas.config", login.formatted(password));
                try (var admin = Admin.create(config)) {
                    if (password.equals("alice-secret")) {
                        // both clusters' metadata, fetched with alice's credentials
                        assertThat(admin.describeCluster().nodes().get()).extracting(Node::id).containsExactlyInAnyOrder(10001, 20001);
                        assertThat(admin.listTopics().names().get()).contains("vault-west");
                        config.put("key.serializer", StringSerializer.class);
                        config.put("value.serializer", StringSerializer.class);
                        try (var producer = new KafkaProducer<String, String>(config)) {
                            // Offset zero, because this is the first record in a new topic.
                            assertThat(producer.send(new ProducerRecord<>("vault-west", "as alice")).get().offset()).isZero();
                        }
                    } else {
                        // The wrong password is expected to fail as a SASL authentication error.
                        assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).hasCauseInstanceOf(SaslAuthenticationException.class);
                    }
                }
            }
            // SCRAM's rounds, answered by each broker in its own way, cannot be fanned out: the handshake is refused
            Map<String, Object> scram = NativeKafkaExampleTest.client("vault", gateway.port());
            scram.put("security.protocol", "SASL_SSL");
            scram.put("sasl.mechanism", "SCRAM-SHA-256");
            scram.put("sasl.jaas.config", ScramLoginModule.class.getName() + " required username=\"alice\" password=\"alice-secret\";");
            try (var admin = Admin.create(scram)) {
                // The test expects UnsupportedSaslMechanismException for SCRAM at this bootstrap.
                assertThatThrownBy(() -> admin.describeCluster().clusterId().get()).hasCauseInstanceOf(UnsupportedSaslMechanismException.class);
            }
        } finally {
            // Undeploys the API and closes both secured brokers even when an assertion fails.
            gateway.undeploy(vault);
            secured.forEach(InProcessKafkaBroker::close);
        }
    }
}
