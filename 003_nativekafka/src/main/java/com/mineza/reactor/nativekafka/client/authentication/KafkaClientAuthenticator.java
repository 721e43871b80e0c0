package com.mineza.reactor.nativekafka.client.authentication;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;

import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;

/**
 * Authenticates the gateway's connection to a broker, from the broker frames read on it.
 */
public interface KafkaClientAuthenticator {
    /**
     * Completes once authenticated; beforeReleaseAuth runs before the completion is released.
     */
    Completable authenticate(ConnectableFlowable<KafkaFrameImpl> frames, Completable beforeReleaseAuth);

    default Completable authenticate(ConnectableFlowable<KafkaFrameImpl> frames) {
        return authenticate(frames, Completable.complete());
    }

    void closeChannel();

    /**
     * Kafka's client-side SASL handshake over the connection, with the endpoint's security.
     */
    static KafkaClientAuthenticator create(ChannelHandlerContext channelHandlerContext, Security security, KafkaConnectionContextInternal ctx) {
        return new DefaultKafkaClientAuthenticator(channelHandlerContext, security, ctx);
    }
}
