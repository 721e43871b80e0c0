package com.mineza.reactor.nativekafka.probe;

import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;

import io.gravitee.common.util.EnvironmentUtils;
import io.gravitee.node.api.healthcheck.Probe;
import io.gravitee.node.api.healthcheck.Result;
import io.vertx.core.net.ConnectOptions;
import io.vertx.core.net.NetClientOptions;
import io.vertx.rxjava3.core.Vertx;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Liveness of the gateway's Kafka listener. With {@code kafka.probe.protocol=tcp} (the default) it opens a
 * connection to the listener, over TLS unless {@code kafka.secured} is false, naming {@link #SNI_TCP_PROBE} so that
 * the dispatcher lets the connection go; with {@code kafka} a Kafka admin client built from
 * {@code kafka.probe.properties.*} (or any other protocol) asks the listener for its cluster. Port routing has no default listener: the probe
 * then reports healthy.
 */
public class KafkaServerProbe implements Probe {

    /** The server name of the TCP probe's connections. */
    public static final String SNI_TCP_PROBE = "tcp-probe.kafka-server.invalid";

    static final String PROPERTIES_PREFIX = "kafka.probe.properties.";
    private static final long TIMEOUT_MS = 5000;

    private final ConfigurableEnvironment environment;
    private final Vertx vertx;

    public KafkaServerProbe(ConfigurableEnvironment environment, Vertx vertx) {
        this.environment = environment;
        this.vertx = vertx;
    }

    @Override
    public String id() {
        return "kafka-server";
    }

    @Override
    public CompletionStage<Result> check() {
        if (KafkaRoutingMode.fromEnvironment(environment) == KafkaRoutingMode.PORT) {
            return CompletableFuture.completedFuture(Result.healthy("%s", "port routing: no default listener to check"));
        }
        // Any protocol other than tcp runs the Kafka check (KafkaProbeSettingsValidator warns of an unknown one).
        return "tcp".equalsIgnoreCase(environment.getProperty("kafka.probe.protocol", "tcp")) ? tcpCheck() : kafkaCheck();
    }

    private CompletionStage<Result> tcpCheck() {
        boolean secured = environment.getProperty("kafka.secured", Boolean.class, true);
        int port = environment.getProperty("kafka.port", Integer.class, 9092);
        var client = vertx.getDelegate().createNetClient(
            new NetClientOptions().setSsl(secured).setTrustAll(true).setHostnameVerificationAlgorithm("").setConnectTimeout((int) TIMEOUT_MS)
        );
        ConnectOptions target = new ConnectOptions().setHost("localhost").setPort(port);
        if (secured) {
            target.setSniServerName(SNI_TCP_PROBE);
        }
        return client
            .connect(target)
            .compose(socket -> socket.close())
            .map(ignored -> Result.healthy("%s", "Kafka listener reachable on port " + port))
            .otherwise(error -> Result.unhealthy("Kafka listener not reachable on port %d: %s", port, error.getMessage()))
            .eventually(() -> client.close())
            .toCompletionStage();
    }

    private CompletionStage<Result> kafkaCheck() {
        return CompletableFuture.supplyAsync(() -> {
            Properties properties = new Properties();
            environment.getPropertySources().forEach(source ->
                EnvironmentUtils.getAllProperties(source).forEach((key, value) -> {
                    if (key.startsWith(PROPERTIES_PREFIX)) {
                        properties.putIfAbsent(key.substring(PROPERTIES_PREFIX.length()), String.valueOf(value));
                    }
                })
            );
            try (Admin admin = Admin.create(properties)) {
                String clusterId = admin.describeCluster().clusterId().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return Result.healthy("Kafka listener answers for cluster %s", clusterId);
            } catch (Exception e) {
                return Result.unhealthy("Kafka listener does not answer: %s", e.getMessage());
            }
        });
    }
}
