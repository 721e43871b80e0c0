/*
 * Opens the gateway's TCP connection to a Kafka broker for one client connection and wraps it in
 * an authenticated KafkaClientSocket. connect asks the BrokerResolver for a broker, using the
 * client's SNI, the local listener port and a bootstrap broker of the endpoint's bound backend. It
 * stores the chosen address on the connection context and dials it with the NetClient built for
 * this instance. connectAndAuthenticate chains connect, socket creation and authentication, and
 * runs the whole chain once more when it fails with a broker mismatch. disconnect closes the
 * NetClient.
 */
package com.mineza.reactor.nativekafka.client;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.client.authentication.BackendLoginExecutor;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.DefaultKafkaEndpointManager;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.node.api.configuration.Configuration;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.net.NetClient;
import io.vertx.rxjava3.core.net.NetSocket;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaClient {

    /**
     * Internal attribute key for the broker address that connect is about to dial. It is written
     * again on every attempt, including the retry.
     */
    public static final String ATTR_INTERNAL_KAFKA_RESOLVED_BROKER_ADDRESS = "ATTR_INTERNAL_KAFKA_RESOLVED_BROKER_ADDRESS";
    /** The backend cluster a virtual cluster's broker session is bound to. */
    static final String ATTR_KAFKA_CLUSTER_INDEX = "ATTR_KAFKA_CLUSTER_INDEX";

    /**
     * Built for this KafkaClient alone by KafkaClientFactory; disconnect closes it.
     */
    private final NetClient netClient;

    private final BrokerResolver brokerResolver;

    private final BackendLoginExecutor backendLoginExecutor;

    public KafkaClient(NetClient netClient, BrokerResolver brokerResolver, BackendLoginExecutor backendLoginExecutor) {
        this.netClient = netClient;
        this.brokerResolver = brokerResolver;
        this.backendLoginExecutor = backendLoginExecutor;
    }

    public Single<NetSocket> connect(KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        // The work is deferred so that the endpoint, SNI and bootstrap broker are read again on
        // each subscription. The retry in connectAndAuthenticate resubscribes, so the broker is
        // resolved afresh.
        return Single.defer(() -> {
            // The managed endpoint must already be stored on the context as an internal attribute;
            // if it is absent, the next line throws.
            final ManagedEndpoint managedEndpoint = (ManagedEndpoint) kafkaConnectionContextInternal.getInternalAttribute(
                DefaultKafkaEndpointManager.ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT
            );

            kafkaConnectionContextInternal.putAttribute("gravitee.attribute.request.endpoint", managedEndpoint.endpointName());

            // A matching SNI selects that exact broker, otherwise a bootstrap broker is used: of the
            // backend cluster the session is bound to, when the endpoint has several.
            // nextBootstrapBroker() is called even when the SNI mapping wins.
            final BrokerAddress brokerAddress = brokerResolver.getBroker(
                kafkaConnectionContextInternal.netSocket().indicatedServerName(),
                kafkaConnectionContextInternal.netSocket().localAddress().port(),
                managedEndpoint.backendFor(kafkaConnectionContextInternal.getInternalAttribute(ATTR_KAFKA_CLUSTER_INDEX)).nextBootstrapBroker()
            );

            // A null address from the resolver fails the Single with a plain Exception, which the
            // retry predicate below does not retry.
            if (brokerAddress == null) {
                return Single.error(new Exception("No broker found"));
            }

            // The address is stored before dialling, so it is on the context even when the
            // connection attempt fails.
            kafkaConnectionContextInternal.putInternalAttribute(ATTR_INTERNAL_KAFKA_RESOLVED_BROKER_ADDRESS, brokerAddress);
            ApiLog.debug(kafkaConnectionContextInternal, log, "Connecting to broker {}:{}", brokerAddress.host(), brokerAddress.port());
            return netClient
                .connect(brokerAddress.port(), brokerAddress.host())
                .doOnSuccess(clientSocket ->
                    ApiLog.debug(
                        kafkaConnectionContextInternal,
                        log,
                        "Connection established to broker {}:{}",
                        brokerAddress.host(),
                        brokerAddress.port()
                    )
                );
        });
    }

    /**
     * Returns an already completed Completable when no NetClient was supplied, so callers can
     * invoke it on any instance.
     */
    public Completable disconnect(KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        if (netClient == null) {
            return Completable.complete();
        }

        ApiLog.debug(kafkaConnectionContextInternal, log, "Disconnecting client");
        return netClient.close();
    }

    @NonNull
    public Single<KafkaClientSocket> connectAndAuthenticate(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        KafkaServerSocket kafkaServerSocket,
        Configuration configuration
    ) {
        // Each stage starts only after the previous one succeeds. First connect, then wrap the
        // socket together with the resolver, server socket, configuration and shared login
        // executor, then authenticate and emit that same socket.
        return connect(kafkaConnectionContextInternal)
            .flatMap(clientNetSocket -> KafkaClientSocket.create(
                    clientNetSocket,
                    kafkaConnectionContextInternal,
                    brokerResolver,
                    kafkaServerSocket,
                    configuration,
                    backendLoginExecutor
                ))
            .flatMap(kafkaClientSocket -> {
                // andThen emits the socket only once authentication completes; an authentication
                // error goes to the retry predicate below.
                return kafkaClientSocket.authenticate().andThen(Single.just(kafkaClientSocket));
            })
            // retry once to the new broker
            .retry(1, throwable -> {
                // Only a broker mismatch is retried, and at most once. retry resubscribes the
                // whole chain, so connect resolves and dials a broker again. Any other error, or a
                // second mismatch, reaches the subscriber.
                if (throwable instanceof KafkaBrokerMismatchException kafkaBrokerMismatchException) {
                    ApiLog.debug(
                        kafkaConnectionContextInternal,
                        log,
                        "Broker mismatch, retrying connection to expected broker host {}:{}",
                        kafkaBrokerMismatchException.expectedBrokerAddress.host(),
                        kafkaBrokerMismatchException.expectedBrokerAddress.port()
                    );
                    return true;
                }
                return false;
            });
    }
}
