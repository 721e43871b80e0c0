/*
 * Routes each accepted TCP connection to a Kafka API handler. It builds host:port strings for
 * logging, completes at once for the probe SNI, then asks the resolver for an acceptor using SNI,
 * server id and local port. When the acceptor's reactor is a KafkaApiReactor, that reactor handles
 * the socket; any other reactor type yields an error.
 */
package com.mineza.reactor.nativekafka;

import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptorResolver;
import com.mineza.reactor.nativekafka.probe.KafkaServerProbe;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.gateway.reactive.reactor.TcpSocketDispatcher;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.rxjava3.core.net.NetSocket;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates a constructor taking the resolver, which is the only state the dispatcher
 * keeps.
 */
@Slf4j
@AllArgsConstructor
public class DefaultKafkaSocketDispatcher implements TcpSocketDispatcher {

    private final KafkaAcceptorResolver kafkaAcceptorResolver;

    @Override
    public Completable dispatch(NetSocket netSocket, String serverId) {
        final String sni = netSocket.indicatedServerName();
        final String localAddress =
            netSocket.localAddress() == null
                ? null
                : netSocket.localAddress().host() + ":" + netSocket.localAddress().port();
        final String remoteAddress =
            netSocket.remoteAddress() == null
                ? null
                : netSocket.remoteAddress().host() + ":" + netSocket.remoteAddress().port();
        log.debug(
            "Accepting incoming connection on host [{}] for [remoteAddress:{}] [localAddress:{}]",
            sni != null ? sni : netSocket.localAddress().hostAddress(),
            remoteAddress,
            localAddress
        );

        // Probe connections complete right away; the socket is neither closed nor handed to a
        // reactor here.
        if (KafkaServerProbe.SNI_TCP_PROBE.equals(sni)) {
            log.debug("Kafka TCP probe detected for SNI [{}]", sni);
            return Completable.complete();
        }

        // The local port routes the connection in port routing mode.
        KafkaAcceptor resolved = kafkaAcceptorResolver.resolve(sni, serverId, netSocket.localAddress().port());
        // With no matching acceptor the socket is closed and the dispatch completes normally; only
        // a warning is logged and no error is signalled.
        if (resolved == null) {
            log.warn("No Kafka acceptor found for SNI {} and serverId {}", sni, serverId);
            return netSocket.rxClose();
        }

        // The pattern binds the reactor so it can receive both the socket and its acceptor.
        if (resolved.reactor() instanceof KafkaApiReactor kafkaApiReactor) {
            ApiLog.debug(
                kafkaApiReactor.api().getId(),
                log,
                "API {} found for SNI {} and serverId {}",
                kafkaApiReactor.api().getId(),
                sni,
                serverId
            );
            return kafkaApiReactor.handle(netSocket, resolved);
        }
        // Reached when the reactor is not a KafkaApiReactor; the error is returned through the
        // Completable, not thrown.
        return Completable.error(new IllegalArgumentException("Could not dispatch Kafka socket, internal error"));
    }
}
