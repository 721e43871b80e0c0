package com.mineza.reactor.nativekafka.virtualcluster;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaResponseInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;

/**
 * The frames the virtual cluster builds itself: requests the gateway sends to a backend, and
 * responses it answers a client with, written back through the client's execution context.
 */
public final class RouterFrames {

    /** The client id of every request the gateway sends on its own behalf. */
    public static final String GATEWAY_CLIENT_ID = "kafka_gateway";

    private RouterFrames() {}

    /**
     * A request from the gateway itself: its own client id and a gateway-internal correlation id,
     * serialized at {@code version}.
     */
    public static KafkaFrame buildGatewayRequestFrame(ApiKeys apiKey, short version, ApiMessage data) {
        final RequestHeader header = new RequestHeader(apiKey, version, GATEWAY_CLIENT_ID, KafkaRequestFactory.gatewayInternalCorrelationId());
        return KafkaFrame.create(Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), data, version)));
    }

    /**
     * The response to a client request: its correlation id, the response header version of its
     * API version, and the body serialized at that version.
     */
    public static KafkaFrame buildResponseFrame(RequestHeader requestHeader, ApiMessage data) {
        final ResponseHeader header = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), data, requestHeader.apiVersion()))
        );
    }

    /**
     * Sets {@code frame} as the response of the request's execution context and writes it to the
     * client. The server socket's correlation service sends it in the order the client's requests
     * came in.
     */
    public static Completable writeFrameViaCorrelation(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket server,
        RequestHeader requestHeader,
        KafkaFrame frame
    ) {
        return Completable.defer(() -> {
            execCtx.response(KafkaResponseInternal.create(requestHeader, frame));
            return server.write(execCtx);
        });
    }

    /** {@link #writeFrameViaCorrelation} of the response frame of {@code data}. */
    public static Completable writeResponse(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket server,
        RequestHeader requestHeader,
        ApiMessage data
    ) {
        return Completable.defer(() -> writeFrameViaCorrelation(execCtx, server, requestHeader, buildResponseFrame(requestHeader, data)));
    }
}
