/*
 * Wraps a Vert.x NetServer as a Kafka listener identified by a random id. Subscribing to listen()
 * registers the connect handler, binds the server and, once it is bound, streams each accepted
 * socket, paused, to a single subscriber. The bind outcome is also published through listening().
 * stop() closes the underlying server.
 */
package com.mineza.reactor.nativekafka.server;

import com.google.common.annotations.VisibleForTesting;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.reactivex.rxjava3.processors.UnicastProcessor;
import io.vertx.rxjava3.core.net.NetServer;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaServer {

    private final String id;
    @VisibleForTesting
    protected final NetServer netServer;
    /**
     * Terminates once, with the bind result from listen(); as a subject it replays that result to
     * subscribers that arrive later.
     */
    private final CompletableSubject listening = CompletableSubject.create();

    public KafkaServer(NetServer netServer) {
        this.netServer = netServer;
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Kafka server id
     */
    public String id() {
        return id;
    }

    /**
     * Actual port of the Kafka endpoint
     */
    public int actualPort() {
        return netServer.actualPort();
    }

    public Flowable<NetSocket> listen() {
        // Accepts one subscriber and buffers any sockets accepted before andThen subscribes to it
        // after the bind.
        UnicastProcessor<NetSocket> netSockets = UnicastProcessor.create();

        return netServer
            .connectHandler(netSocket -> {
                // Paused so that no bytes are read before the subscriber attaches its handlers.
                netSocket.pause();
                netSockets.onNext(netSocket);
            })
            .rxListen()
            .doOnSuccess(server -> log.info("Kafka server ready to accept connections on port {}.", server.actualPort()))
            .doOnSuccess(server -> listening.onComplete())
            .doOnError(throwable -> log.error("Unable to start Kafka server.", throwable))
            .doOnError(listening::onError)
            .doOnDispose(() -> log.info("Kafka server disposed."))
            .doOnSubscribe(disposable -> log.info("Starting Kafka server."))
            .ignoreElement()
            .andThen(netSockets);
    }

    /** Completes once the server is bound by {@link #listen()}, or fails with the bind error. */
    public Completable listening() {
        return listening;
    }

    public Completable stop() {
        // Subscribing closes the server; the port in the log is read at subscription, before the
        // close.
        return netServer
            .rxClose()
            .doOnComplete(() -> log.info("Kafka server stopped."))
            .doOnError(throwable -> log.error("Unable to properly stop Kafka server.", throwable))
            .doOnSubscribe(disposable -> log.info("Stopping Kafka server listening on port {}.", netServer.actualPort()));
    }
}
