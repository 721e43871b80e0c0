/*
 * Builds one KafkaClient per call, with a Vert.x TCP client set up for the backend that the
 * endpoint manager selects. create takes the next endpoint from the KafkaEndpointManager and picks
 * the backend for the session's cluster index. It enables TLS only when that backend's security
 * protocol is SSL or SASL_SSL. TCP keep-alive and the OpenSSL engine come from node configuration.
 * One BackendLoginExecutor is made per factory and passed to every client it creates.
 */
package com.mineza.reactor.nativekafka.client;

import com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.client.authentication.BackendLoginExecutor;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.KafkaEndpointManager;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;

import io.gravitee.apim.common.mapper.SslOptionsMapper;
import io.gravitee.definition.model.v4.ssl.SslOptions;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.tcp.VertxTcpClientFactory;
import io.gravitee.node.vertx.client.tcp.VertxTcpClientOptions;
import io.gravitee.node.vertx.client.tcp.VertxTcpTarget;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

public class KafkaClientFactory {

    private final Vertx vertx;
    private final Configuration configuration;

    /** The bound of the node's backend logins, shared by all its clients. */
    private final BackendLoginExecutor backendLoginExecutor;

    public KafkaClientFactory(Vertx vertx, Configuration configuration) {
        this.vertx = vertx;
        this.configuration = configuration;
        this.backendLoginExecutor = BackendLoginExecutor.create(configuration);
    }

    public Single<KafkaClient> create(
        KafkaEndpointManager kafkaEndpointManager,
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        BrokerResolver brokerResolver
    ) {
        // Deferred so that each subscription gets a fresh builder; the builder is mutated inside
        // map, so reusing one would carry settings over from earlier calls.
        return Single.defer(() -> {
            final VertxTcpClientFactory.VertxTcpClientFactoryBuilder tcpClientFactoryBuilder = VertxTcpClientFactory
                .builder()
                .vertx(vertx)
                .nodeConfiguration(configuration);

            return kafkaEndpointManager
                .next(kafkaConnectionContextInternal)
                .map(managedKafkaEndpoint -> {
                    // The cluster index attribute picks which backend of the endpoint supplies the
                    // security settings. KafkaClient.connect uses the same attribute when it takes
                    // a bootstrap broker.
                    final SslOptions ssl = getSslOptions(
                        managedKafkaEndpoint.backendFor(kafkaConnectionContextInternal.getInternalAttribute(KafkaClient.ATTR_KAFKA_CLUSTER_INDEX))
                    );

                    // Without SSL options the target is plain, unsecured TCP.
                    if (ssl == null) {
                        tcpClientFactoryBuilder.tcpTarget(VertxTcpTarget.builder().secured(false).build());
                    } else {
                        final io.gravitee.node.vertx.client.ssl.SslOptions clientSslOptions = SslOptionsMapper.INSTANCE.map(ssl);
                        // The OpenSSL engine stays off unless kafka.ssl.openssl is set to true.
                        clientSslOptions.setOpenSsl(configuration.getProperty("kafka.ssl.openssl", Boolean.class, false));
                        tcpClientFactoryBuilder
                            .sslOptions(clientSslOptions)
                            .tcpTarget(VertxTcpTarget.builder().secured(true).build());
                    }

                    // TCP keep-alive is on unless kafka.client.tcpKeepAlive is set to false.
                    final VertxTcpClientOptions clientTcpOptions = VertxTcpClientOptions
                        .builder()
                        .tcpKeepAlive(configuration.getProperty("kafka.client.tcpKeepAlive", Boolean.class, true))
                        .build();

                    tcpClientFactoryBuilder.tcpOptions(clientTcpOptions);

                    // Each call creates a new TCP client, owned by the returned KafkaClient and
                    // closed by its disconnect.
                    return new KafkaClient(tcpClientFactoryBuilder.build().createTcpClient(), brokerResolver, backendLoginExecutor);
                });
        });
    }

    /**
     * Retrieves the SSL options based on the security protocol in the given ManagedEndpoint.
     * If the security protocol is SASL_SSL or SSL, it returns the SSL configuration;
     * otherwise, it returns null.
     *
     * @param endpoint The ManagedEndpoint containing the shared configuration with security settings.
     * @return SslOptions if the protocol is SASL_SSL or SSL, null otherwise.
     */
    private SslOptions getSslOptions(ManagedEndpoint endpoint) {
        // SSL settings are returned only for the two TLS protocols, so any SSL block configured
        // alongside another protocol is ignored.
        if (
            endpoint.sharedConfiguration().getSecurity().getProtocol() != SecurityProtocol.SASL_SSL &&
            endpoint.sharedConfiguration().getSecurity().getProtocol() != SecurityProtocol.SSL
        ) {
            return null;
        }

        return endpoint.sharedConfiguration().getSecurity().getSsl();
    }
}
