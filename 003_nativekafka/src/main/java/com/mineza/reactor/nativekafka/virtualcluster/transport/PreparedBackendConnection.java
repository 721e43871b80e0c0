package com.mineza.reactor.nativekafka.virtualcluster.transport;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;

import io.reactivex.rxjava3.core.Flowable;
import io.vertx.rxjava3.core.net.NetClient;
import io.vertx.rxjava3.core.net.NetSocket;

/**
 * A backend connection: its client, its socket, its frame stream and, when known, the broker it was
 * opened to.
 */
public record PreparedBackendConnection(NetClient client, NetSocket socket, Flowable<KafkaFrameImpl> frames, BrokerAddress broker) {
    /** A connection with no broker address. */
    public PreparedBackendConnection(NetClient client, NetSocket socket, Flowable<KafkaFrameImpl> frames) {
        // The broker is null when the connection's target broker is not known.
        this(client, socket, frames, null);
    }
}
