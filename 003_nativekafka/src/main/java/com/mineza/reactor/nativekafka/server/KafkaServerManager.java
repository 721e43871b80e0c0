package com.mineza.reactor.nativekafka.server;

import com.google.common.annotations.VisibleForTesting;

import io.gravitee.gateway.reactive.reactor.TcpSocketDispatcher;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaServerManager {

    private final KafkaServerFactory kafkaServerFactory;
    private final TcpSocketDispatcher kafkaSocketDispatcher;

    @VisibleForTesting
    protected final ConcurrentHashMap<String, KafkaDisposableServer> servers;

    /** The client connections held by the servers: accepted and not yet done with. */
    private final AtomicInteger connections = new AtomicInteger();
    private final KafkaConnectionLimit connectionLimit;

    public KafkaServerManager(KafkaServerFactory kafkaServerFactory, TcpSocketDispatcher kafkaSocketDispatcher) {
        this(kafkaServerFactory, kafkaSocketDispatcher, new KafkaConnectionLimit(0, null, Runtime.getRuntime().maxMemory()));
    }

    /** Past the limit, a new connection is closed at once. */
    public KafkaServerManager(KafkaServerFactory kafkaServerFactory, TcpSocketDispatcher kafkaSocketDispatcher, KafkaConnectionLimit connectionLimit) {
        this.kafkaServerFactory = kafkaServerFactory;
        this.kafkaSocketDispatcher = kafkaSocketDispatcher;
        this.servers = new ConcurrentHashMap<>();
        this.connectionLimit = connectionLimit;
    }

    /** The client connections the servers hold now. */
    public int connections() {
        return connections.get();
    }

    public KafkaConnectionLimit connectionLimit() {
        return connectionLimit;
    }

    /**
     * Completes once subscribed, not once the port is bound; listen errors end only the internal
     * subscription.
     */
    public Completable start() {
        // Port routing has no default listener: the APIs' plans open their ports (addServer).
        if (kafkaServerFactory.routingMode() == KafkaRoutingMode.PORT) {
            return Completable.complete();
        }
        KafkaServer kafkaServer = kafkaServerFactory.create();

        // Keyed by the server's random id, so each start() adds a separate entry.
        servers.put(kafkaServer.id(), new KafkaDisposableServer(kafkaServer, listenAndDispatch(kafkaServer)));

        return Completable.complete();
    }

    /**
     * Opens a listener on the port, for port routing; completes once it is bound, or fails with the bind error.
     */
    public Completable addServer(int port) {
        return Completable.defer(() -> {
            KafkaServer kafkaServer = kafkaServerFactory.create(port);
            servers.put(portKey(port), new KafkaDisposableServer(kafkaServer, listenAndDispatch(kafkaServer)));
            return kafkaServer.listening();
        });
    }

    /** Closes the listener opened on the port by {@link #addServer(int)}; nothing to do when there is none. */
    public Completable removeServer(int port) {
        return Completable.defer(() -> {
            KafkaDisposableServer kafkaDisposableServer = servers.remove(portKey(port));
            if (kafkaDisposableServer == null) {
                return Completable.complete();
            }
            kafkaDisposableServer.disposable.dispose();
            return kafkaDisposableServer.server.stop();
        });
    }

    private static String portKey(int port) {
        return "port:" + port;
    }

    private Disposable listenAndDispatch(KafkaServer kafkaServer) {
        return kafkaServer
            .listen()
            .flatMapCompletable(netSocket -> {
                if (connectionLimit.isLimited() && connections.incrementAndGet() > connectionLimit.value()) {
                    connections.decrementAndGet();
                    log.warn("Kafka connection refused: the limit of {} connections ({}) is reached", connectionLimit.value(), connectionLimit.source());
                    return netSocket.rxClose().onErrorComplete();
                }
                if (!connectionLimit.isLimited()) {
                    connections.incrementAndGet();
                }
                // Dispatch the incoming connection to the socket dispatcher; it is held until its handling ends
                return kafkaSocketDispatcher
                    .dispatch(netSocket, kafkaServer.id())
                    .onErrorResumeNext(throwable -> {
                        log.error("An error occurred when trying to handle Kafka connection.", throwable);

                        return Completable.complete();
                    })
                    .doFinally(connections::decrementAndGet);
            })
            .subscribe();
    }

    public Completable stop() {
        return Flowable
            .fromIterable(servers.values())
            .flatMapCompletable(kafkaDisposableServer -> {
                // Dispose first so no new socket is dispatched while the server closes.
                kafkaDisposableServer.disposable.dispose();
                return kafkaDisposableServer.server.stop();
            })
            .andThen(Completable.fromRunnable(servers::clear));
    }

    record KafkaDisposableServer(KafkaServer server, Disposable disposable) {}
}
