/*
 * Describes a Kafka backend the gateway forwards to: its name, shared connector configuration,
 * bootstrap brokers, round-robin bootstrap selection and broker resolver. The default methods
 * model a plain single-cluster endpoint. It has no metadata-age override and no bootstrap handling
 * of its own, and its pre-bootstrap hook does nothing. Its cluster list holds only itself, it is
 * not mesh-routed, it writes client requests straight to the client socket and its close does
 * nothing. Multi-cluster implementations override clusterEndpoints, which backendFor indexes and
 * which ApiVersionsCacheService uses to choose between a single fetch and a cross-cluster
 * intersection.
 */
package com.mineza.reactor.nativekafka.endpoint;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Optional;

public interface ManagedEndpoint {
    String endpointName();

    NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration();

    List<BrokerAddress> bootstrapBrokerAddresses();

    /**
     * May return null when there is no bootstrap address, as DefaultManagedEndpoint does for an
     * empty list.
     */
    BrokerAddress nextBootstrapBroker();

    /**
     * Backend metadata max age override for this endpoint.
     * {@link Optional#empty()} (the default) when no such override applies.
     */
    default Optional<Integer> backendMetadataMaxAge() {
        return Optional.empty();
    }

    /**
     * Empty by default, meaning this endpoint supplies no bootstrap handling of its own.
     */
    default Optional<Completable> handleBootstrap(KafkaConnectionContext ctx, KafkaServerSocket kafkaServerSocket) {
        return Optional.empty();
    }

    /**
     * Hook run before bootstrap handling for this endpoint.
     * Default: no-op.
     */
    default Completable beforeBootstrap(KafkaConnectionContext ctx) {
        return Completable.complete();
    }

    BrokerResolver brokerResolver();

    /**
     * A single-element list makes ApiVersionsCacheService treat this endpoint as one cluster.
     */
    default List<ManagedEndpoint> clusterEndpoints() {
        return List.of(this);
    }

    /**
     * Falls back to this endpoint for a null or out-of-range index. With three backends, index 3
     * or -1 yields this endpoint and index 2 yields the third backend.
     */
    default ManagedEndpoint backendFor(Integer clusterIndex) {
        if (clusterIndex == null) {
            return this;
        }
        List<ManagedEndpoint> backends = clusterEndpoints();
        if (clusterIndex < 0 || clusterIndex >= backends.size()) {
            return this;
        }
        return backends.get(clusterIndex);
    }

    /**
     * When true, the single-cluster ApiVersions path strips the mesh-unsupported APIs.
     */
    default boolean meshRouted() {
        return false;
    }

    default Completable handleClientRequest(
        KafkaExecutionContextInternal ctx,
        KafkaClientSocket kafkaClientSocket,
        KafkaServerSocket kafkaServerSocket
    ) {
        // The request carried by ctx goes unchanged to the client socket. The server socket is not
        // used in this default.
        return kafkaClientSocket.write(ctx);
    }

    default void close() {}
}
