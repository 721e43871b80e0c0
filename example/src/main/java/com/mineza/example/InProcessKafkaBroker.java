package com.mineza.example;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;

/**
 * A real Kafka broker in this process: one KRaft node, broker and controller, with a PLAINTEXT listener on 127.0.0.1
 * and its log in a temporary directory. Its clients' listener may instead be secured: TLS with the example's broker
 * keystore (kafka/broker-keystore.p12, for 127.0.0.1 and localhost), SASL with users of its own.
 */
public final class InProcessKafkaBroker implements AutoCloseable {

    public static final int NODE_ID = 1;

    private final KafkaRaftServer server;
    private final int port;
    private final String logDir;

    /** Port 0 picks a free one. */
    public InProcessKafkaBroker(int port) throws Exception {
        this(port, "PLAINTEXT", List.of(), Map.of());
    }

    /** With consumerGroupProtocol, the broker also serves the KIP-848 consumer group protocol. */
    public InProcessKafkaBroker(int port, boolean consumerGroupProtocol) throws Exception {
        this(port, "PLAINTEXT", List.of(), Map.of(), consumerGroupProtocol);
    }

    /**
     * The clients' listener on the port with the security protocol (PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL); a secured
     * one beside the PLAINTEXT listener the broker keeps for itself. SASL offers the mechanisms (PLAIN, SCRAM-SHA-256,
     * SCRAM-SHA-512, OAUTHBEARER with unsecured JWTs); PLAIN and SCRAM know the users, name to password.
     */
    public InProcessKafkaBroker(int port, String securityProtocol, List<String> saslMechanisms, Map<String, String> users) throws Exception {
        this(port, securityProtocol, saslMechanisms, users, false);
    }

    /** The same, and with consumerGroupProtocol the KIP-848 consumer group protocol too. */
    public InProcessKafkaBroker(int port, String securityProtocol, List<String> saslMechanisms, Map<String, String> users, boolean consumerGroupProtocol)
        throws Exception {
        this.port = port == 0 ? freePort() : port;
        int controllerPort = freePort();
        logDir = Files.createTempDirectory("kafka-broker").toString();
        Map<String, Object> properties = new HashMap<>();
        properties.put("process.roles", "broker,controller");
        properties.put("node.id", String.valueOf(NODE_ID));
        properties.put("controller.quorum.voters", NODE_ID + "@127.0.0.1:" + controllerPort);
        boolean secured = !securityProtocol.equals("PLAINTEXT");
        String listeners = "PLAINTEXT://127.0.0.1:" + (secured ? freePort() : this.port) + (secured ? ",CLIENT://127.0.0.1:" + this.port : "");
        properties.put("listeners", listeners + ",CONTROLLER://127.0.0.1:" + controllerPort);
        properties.put("advertised.listeners", listeners);
        properties.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT" + (secured ? ",CLIENT:" + securityProtocol : ""));
        if (securityProtocol.endsWith("SSL")) {
            properties.put("listener.name.client.ssl.keystore.location", Path.of(InProcessKafkaBroker.class.getResource("/kafka/broker-keystore.p12").toURI()).toString());
            properties.put("listener.name.client.ssl.keystore.type", "PKCS12");
            properties.put("listener.name.client.ssl.keystore.password", "kafka-example");
        }
        List<String> scramUsers = new ArrayList<>();
        if (securityProtocol.startsWith("SASL")) {
            properties.put("listener.name.client.sasl.enabled.mechanisms", String.join(",", saslMechanisms));
            for (String mechanism : saslMechanisms) {
                String login = switch (mechanism) {
                    case "PLAIN" -> PlainLoginModule.class.getName() + " required" + users.entrySet().stream().map(user -> " user_" + user.getKey() + "=\"" + user.getValue() + "\"").collect(Collectors.joining());
                    case "OAUTHBEARER" -> OAuthBearerLoginModule.class.getName() + " required unsecuredLoginStringClaim_sub=\"broker\"";
                    default -> {
                        users.forEach((name, password) -> scramUsers.add(mechanism + "=[name=" + name + ",password=" + password + "]"));
                        yield ScramLoginModule.class.getName() + " required";
                    }
                };
                properties.put("listener.name.client." + mechanism.toLowerCase() + ".sasl.jaas.config", login + ";");
            }
        }
        properties.put("controller.listener.names", "CONTROLLER");
        properties.put("inter.broker.listener.name", "PLAINTEXT");
        properties.put("log.dirs", logDir);
        properties.put("offsets.topic.replication.factor", "1");
        properties.put("transaction.state.log.replication.factor", "1");
        properties.put("transaction.state.log.min.isr", "1");
        properties.put("group.initial.rebalance.delay.ms", "0");
        if (consumerGroupProtocol) {
            properties.put("group.coordinator.rebalance.protocols", "classic,consumer");
        }
        new Formatter()
            .setNodeId(NODE_ID)
            .setClusterId(Uuid.randomUuid().toString())
            .setDirectories(List.of(logDir))
            .setMetadataLogDirectory(logDir)
            .setControllerListenerName("CONTROLLER")
            .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
            .setScramArguments(scramUsers)
            .run();
        server = new KafkaRaftServer(new KafkaConfig(properties), Time.SYSTEM);
        server.startup();
    }

    public String bootstrapServers() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() {
        server.shutdown();
        server.awaitShutdown();
        try {
            Utils.delete(new File(logDir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int freePort() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
