package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.reactivex.rxjava3.core.Completable;

/**
 * Handles an error raised while processing a Kafka request on a socket.
 *
 * <p>Implementations may send a response on the socket, or simply complete.
 */
@FunctionalInterface
public interface KafkaRequestErrorHandler {
    /**
     * Called with the socket the failing request arrived on; the returned Completable completes
     * once handling is done.
     */
    Completable handle(KafkaServerSocket socket, Throwable error);
}
