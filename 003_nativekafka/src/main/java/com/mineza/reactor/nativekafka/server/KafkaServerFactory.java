/*
 * Builds Kafka listeners from the Spring Environment, reading TCP settings under the "kafka"
 * prefix. The constructor resolves the default options and TCP server once, and create() only
 * makes new instances from them. create(port) builds fresh options and a fresh TCP server on each
 * call. The routing mode, read from the environment, decides whether SNI and TLS are forced on.
 */
package com.mineza.reactor.nativekafka.server;

import com.google.common.annotations.VisibleForTesting;

import io.gravitee.node.api.certificate.KeyStoreLoaderFactoryRegistry;
import io.gravitee.node.api.certificate.KeyStoreLoaderOptions;
import io.gravitee.node.api.certificate.TrustStoreLoaderOptions;
import io.gravitee.node.vertx.server.tcp.VertxTcpServer;
import io.gravitee.node.vertx.server.tcp.VertxTcpServerFactory;
import io.gravitee.node.vertx.server.tcp.VertxTcpServerOptions;
import io.vertx.rxjava3.core.Vertx;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
public class KafkaServerFactory {

    public static final String KAFKA_SSL_OPENSSL_CONFIGURATION = "kafka.ssl.openssl";
    private final VertxTcpServerFactory factory;
    private final Environment environment;
    private final VertxTcpServer tcpServer;
    private final VertxTcpServerOptions tcpOptions;

    public KafkaServerFactory(
        final Vertx vertx,
        final Environment environment,
        final KeyStoreLoaderFactoryRegistry<KeyStoreLoaderOptions> keyStoreLoaderFactoryRegistry,
        final KeyStoreLoaderFactoryRegistry<TrustStoreLoaderOptions> trustStoreLoaderFactoryRegistry
    ) {
        this(environment, new VertxTcpServerFactory(vertx, keyStoreLoaderFactoryRegistry, trustStoreLoaderFactoryRegistry));
    }

    @VisibleForTesting
    protected KafkaServerFactory(final Environment environment, final VertxTcpServerFactory factory) {
        // The environment must be set before initTcpOptions runs, because it reads the routing
        // mode and other properties from it.
        this.environment = environment;
        this.factory = factory;
        // A null port leaves the port to the builder, with 9092 as its default.
        this.tcpOptions = initTcpOptions(null);
        this.tcpServer = initTcpServer();
    }

    public KafkaServer create() {
        log.debug("Creating Kafka NetServer for {}:{}", tcpOptions.getHost(), tcpOptions.getPort());
        // Every default server comes from the same prebuilt TCP server, so all of them share its
        // options.
        return new KafkaServer(tcpServer.newInstance());
    }

    /** A server of its own on the given port, with the same settings otherwise (port routing). */
    public KafkaServer create(int port) {
        log.debug("Creating Kafka NetServer for {}:{}", tcpOptions.getHost(), port);
        // For example, create(9093) rebuilds the options with port 9093 and makes a new TCP server
        // from them.
        return new KafkaServer(factory.create(initTcpOptions(port)).newInstance());
    }

    public KafkaRoutingMode routingMode() {
        return KafkaRoutingMode.fromEnvironment(environment);
    }

    private VertxTcpServerOptions initTcpOptions(Integer port) {
        // TLS and SNI follow the resolved routing mode (host when unset or unrecognised); in port
        // routing they are left to the options read under the "kafka" prefix.

        VertxTcpServerOptions.VertxTcpServerOptionsBuilder<?, ?> tcpServerOptionsBuilder = VertxTcpServerOptions
            .builder()
            .defaultPort(9092)
            .port(port)
            .prefix("kafka")
            .environment(environment);

        // Host routing forces SNI and TLS, and uses OpenSSL only when kafka.ssl.openssl is true;
        // in port routing neither SNI nor TLS is set here.
        if (routingMode() == KafkaRoutingMode.HOST) {
            tcpServerOptionsBuilder
                .sni(true)
                .secured(true)
                .openssl(environment.getProperty(KAFKA_SSL_OPENSSL_CONFIGURATION, Boolean.class, false));
        }

        return tcpServerOptionsBuilder.id("kafka").build();
    }

    private VertxTcpServer initTcpServer() {
        return factory.create(tcpOptions);
    }
}
