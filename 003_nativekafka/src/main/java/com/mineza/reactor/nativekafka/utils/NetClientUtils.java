/*
 * Builds a Vert.x TCP client for a Kafka endpoint, picking plain or TLS transport from the
 * endpoint's shared security settings. createNetClient asks getSslOptions for SSL options. A null
 * result gives an unsecured target. Otherwise the options are mapped to the node's SSL type and
 * the target is marked secured. Node configuration supplies the OpenSSL and keep-alive flags.
 */
package com.mineza.reactor.nativekafka.utils;

import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;

import io.gravitee.apim.common.mapper.SslOptionsMapper;
import io.gravitee.definition.model.v4.ssl.SslOptions;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.tcp.VertxTcpClientFactory;
import io.gravitee.node.vertx.client.tcp.VertxTcpClientOptions;
import io.gravitee.node.vertx.client.tcp.VertxTcpTarget;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetClient;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NetClientUtils {

    public static NetClient createNetClient(
        Vertx vertx,
        Configuration configuration,
        ManagedEndpoint managedKafkaEndpoint
    ) {
        final VertxTcpClientFactory.VertxTcpClientFactoryBuilder netClientBuilder = VertxTcpClientFactory.builder().vertx(vertx).nodeConfiguration(configuration);

        final SslOptions sslOptions = getSslOptions(managedKafkaEndpoint);

        if (sslOptions == null) {
            netClientBuilder.tcpTarget(VertxTcpTarget.builder().secured(false).build());
        } else {
            final io.gravitee.node.vertx.client.ssl.SslOptions nodeSslOptions = SslOptionsMapper.INSTANCE.map(sslOptions);
            // OpenSSL is used only when "kafka.ssl.openssl" is set to true, since the property
            // defaults to false.
            nodeSslOptions.setOpenSsl(configuration.getProperty("kafka.ssl.openssl", Boolean.class, false));

            netClientBuilder.sslOptions(nodeSslOptions).tcpTarget(VertxTcpTarget.builder().secured(true).build());
        }

        final VertxTcpClientOptions tcpClientOptions = VertxTcpClientOptions
            .builder()
            .tcpKeepAlive(configuration.getProperty("kafka.client.tcpKeepAlive", Boolean.class, true))
            .build();
        netClientBuilder.tcpOptions(tcpClientOptions);

        // Each call builds a new factory and returns a new client.
        return netClientBuilder.build().createTcpClient();
    }

    private static SslOptions getSslOptions(ManagedEndpoint kafkaEndpoint) {
        // Each link of the chain is null-checked, so a missing configuration, security block or
        // protocol yields null (plain TCP). Configured SSL options are ignored unless the protocol
        // reports isSsl.
        if (
            kafkaEndpoint.sharedConfiguration() != null &&
            kafkaEndpoint.sharedConfiguration().getSecurity() != null &&
            kafkaEndpoint.sharedConfiguration().getSecurity().getProtocol() != null &&
            kafkaEndpoint.sharedConfiguration().getSecurity().getProtocol().isSsl()
        ) {
            return kafkaEndpoint.sharedConfiguration().getSecurity().getSsl();
        }
        return null;
    }
}
