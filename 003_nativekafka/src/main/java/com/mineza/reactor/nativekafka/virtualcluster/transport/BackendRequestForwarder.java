package com.mineza.reactor.nativekafka.virtualcluster.transport;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.authentication.DefaultKafkaClientAuthenticator;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslCredentials;
import com.mineza.reactor.nativekafka.client.authentication.KafkaClientAuthenticator;
import com.mineza.reactor.nativekafka.client.authentication.KafkaClientChannelConfigFactory;
import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.nio.NioBridgeSelectionKey;
import com.mineza.reactor.nativekafka.utils.DefaultChannelMetadataRegistry;
import com.mineza.reactor.nativekafka.utils.NetClientUtils;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetClient;
import io.vertx.rxjava3.core.net.NetSocket;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.requests.SaslHandshakeResponse;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

/**
 * Utility for performing one-off request-response flows against a backend outside the
 * mesh's main connection.
 */
public final class BackendRequestForwarder {

    private static final Logger log = NodeLoggerFactory.getLogger(BackendRequestForwarder.class);

    private BackendRequestForwarder() {}

    /**
     * Forwards a {@link KafkaFrame} request to a backend and emits its reply.
     *
     * @param vertx          the Vert.x instance used to reach the backend.
     * @param configuration  the gateway-level configuration providing the Kafka TCP client configuration.
     * @param endpoint       the endpoint owning the backend (routing state and shared configuration).
     * @param request        the request to forward (carries its correlation id).
     * @param timeout        how long to wait for the response.
     * @return a {@link Single} that emits the raw {@link KafkaFrame} response, or errors.
     */
    public static Single<KafkaFrame> forward(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final KafkaFrame request,
        final Duration timeout
    ) {
        return forward(vertx, configuration, endpoint, null, request, timeout);
    }

    /**
     * Forwards a {@link KafkaFrame} request to a backend and emits its reply. The connection goes
     * to {@code broker} when it is given, and to the endpoint's next bootstrap broker otherwise.
     *
     * @param vertx          the Vert.x instance used to reach the backend.
     * @param configuration  the gateway-level configuration providing the Kafka TCP client configuration.
     * @param endpoint       the endpoint owning the backend (routing state and shared configuration).
     * @param broker         the backend to reach, or {@code null} to take the next bootstrap broker.
     * @param request        the request to forward (carries its correlation id).
     * @param timeout        how long to wait for the response.
     * @return a {@link Single} that emits the raw {@link KafkaFrame} response, or errors.
     */
    public static Single<KafkaFrame> forward(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final BrokerAddress broker,
        final KafkaFrame request,
        final Duration timeout
    ) {
        // Defer until subscription, then connect to the given broker or the next bootstrap broker.
        return Single
            .defer(() -> {
                // Resolved inside defer, so every subscription, including a retry, takes the next
                // bootstrap broker again rather than reusing the first pick.
                final var target = broker != null ? broker : endpoint.nextBootstrapBroker();
                // A fresh client per call. The doFinally below closes it on success, error and
                // timeout alike.
                final NetClient netClient = NetClientUtils.createNetClient(vertx, configuration, endpoint);
                final boolean needsSasl = needsSaslAuthentication(endpoint);

                // The timeout spans connect, any SASL exchange and the reply together, not each
                // step separately.
                return netClient
                    .rxConnect(target.port(), target.host())
                    .flatMap(netSocket -> {
                        // The internal view is needed to reach the Netty pipeline that the codec
                        // and the SASL bridge work on.
                        final var socketInternal = (NetSocketInternal) netSocket.getDelegate();

                        // Apply the Kafka client codec to the socket pipeline
                        KafkaCodecApplier.applyForClient(socketInternal.channelHandlerContext().pipeline());

                        // Exactly one request is in flight on this socket, so the first decoded
                        // frame is taken as its reply without checking the correlation id.
                        if (!needsSasl) {
                            return netSocket
                                .rxWrite(BufferInternal.buffer(request.all()))
                                .andThen(netSocket.toFlowable().firstOrError())
                                .map(buffer -> (KafkaFrame) new KafkaFrameImpl(buffer));
                        } else {
                            // Share one socket subscription between SASL and the payload
                            // response so the two do not install competing socket handlers.
                            final ConnectableFlowable<KafkaFrameImpl> frames = netSocket
                                .toFlowable()
                                .map(buffer -> new KafkaFrameImpl(buffer))
                                .publish();

                            // Order matters: the payload is written only after SASL completes. It
                            // is then read from the same shared stream, which starts only when
                            // this chain is subscribed.
                            return performSaslAuthentication(socketInternal, endpoint, frames)
                                .andThen(netSocket.rxWrite(BufferInternal.buffer(request.all())))
                                .andThen(frames.firstOrError().map(KafkaFrame.class::cast))
                                .doOnSubscribe(d -> frames.connect());
                        }
                    })
                    .timeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
                    .doFinally(netClient::close);
            });
    }

    /**
     * Establishes a backend connection (TCP + optional SASL) and returns it without
     * writing any request. The caller drives the socket.
     */
    public static Single<PreparedBackendConnection> connect(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final Duration timeout
    ) {
        return connect(vertx, configuration, endpoint, null, timeout);
    }

    /**
     * Establishes a connection to {@code broker} (or, when not given, the endpoint's next bootstrap
     * broker) without writing a request. The caller drives the socket, so it chooses when
     * to send the requests and when to close.
     */
    public static Single<PreparedBackendConnection> connect(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final BrokerAddress broker,
        final Duration timeout
    ) {
        return Single
            .defer(() -> {
                final var target = broker != null ? broker : endpoint.nextBootstrapBroker();
                final NetClient netClient = NetClientUtils.createNetClient(vertx, configuration, endpoint);
                final boolean needsSasl = needsSaslAuthentication(endpoint);

                // On success the client is not closed here; it travels inside
                // PreparedBackendConnection and the caller must close it. Only an error, timeout or
                // disposal before completion closes it here.
                return netClient
                    .rxConnect(target.port(), target.host())
                    .flatMap(netSocket -> {
                        final var socketInternal = (NetSocketInternal) netSocket.getDelegate();

                        KafkaCodecApplier.applyForClient(socketInternal.channelHandlerContext().pipeline());

                        if (!needsSasl) {
                            final Flowable<KafkaFrameImpl> frames = netSocket
                                .toFlowable()
                                .map(buffer -> new KafkaFrameImpl(buffer));
                            // Unshared stream: reading starts when the caller subscribes, and
                            // nothing else consumes frames on this socket.
                            return Single.just(new PreparedBackendConnection(netClient, netSocket, frames, target));
                        } else {
                            // Share one socket subscription between SASL and the caller's
                            // response reads so the two do not install competing handlers.
                            final ConnectableFlowable<KafkaFrameImpl> frames = netSocket
                                .toFlowable()
                                .map(buffer -> new KafkaFrameImpl(buffer))
                                .publish();

                            // The connection is handed out only after SASL succeeds. The caller
                            // keeps reading from the same already-connected stream.
                            return performSaslAuthentication(socketInternal, endpoint, frames)
                                .andThen(Single.just(new PreparedBackendConnection(netClient, netSocket, frames, target)))
                                .doOnSubscribe(d -> frames.connect());
                        }
                    })
                    .timeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
                    .doOnError(err -> netClient.close())
                    .doOnDispose(netClient::close);
            });
    }

    /**
     * Forward a request, first replaying captured client SASL credentials against the backend.
     */
    public static Single<KafkaFrame> forwardWithDelegateReplay(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final KafkaFrame request,
        final Duration timeout,
        final DelegateSaslCredentials credentials
    ) {
        return forwardWithDelegateReplay(vertx, configuration, endpoint, null, request, timeout, credentials);
    }

    /**
     * Forward a request to {@code broker} (or, when not given, the endpoint's next bootstrap
     * broker), first replaying captured client SASL credentials against it.
     */
    public static Single<KafkaFrame> forwardWithDelegateReplay(
        final Vertx vertx,
        final Configuration configuration,
        final ManagedEndpoint endpoint,
        final BrokerAddress broker,
        final KafkaFrame request,
        final Duration timeout,
        final DelegateSaslCredentials credentials
    ) {
        return Single
            .defer(() -> {
                // Unlike forward, this always runs a SASL exchange, using the captured client
                // credentials whatever the endpoint's own security settings.
                final var target = broker != null ? broker : endpoint.nextBootstrapBroker();
                final NetClient netClient = NetClientUtils.createNetClient(vertx, configuration, endpoint);

                return netClient
                    .rxConnect(target.port(), target.host())
                    .flatMap(netSocket -> {
                        final var socketInternal = (NetSocketInternal) netSocket.getDelegate();

                        KafkaCodecApplier.applyForClient(socketInternal.channelHandlerContext().pipeline());

                        final ConnectableFlowable<KafkaFrameImpl> frames = netSocket
                            .toFlowable()
                            .map(buffer -> new KafkaFrameImpl(buffer))
                            .publish();

                        return replayDelegateSasl(netSocket, frames, credentials)
                            .andThen(netSocket.rxWrite(BufferInternal.buffer(request.all())))
                            .andThen(frames.firstOrError().map(KafkaFrame.class::cast))
                            .doOnSubscribe(d -> frames.connect());
                    })
                    .timeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
                    .doOnError(err -> log.warn("Delegate SASL replay forward failed", err))
                    .doFinally(netClient::close);
            });
    }

    /**
     * Replay captured client SASL credentials to the backend (SaslHandshake + SaslAuthenticate)
     * so the next request on this socket is allowed.
     *
     * <p>The credential bytes ({@link DelegateSaslCredentials#authBytes()}) are sent verbatim in
     * the SaslAuthenticate request. Errors if the backend does not accept the replayed credentials.
     */
    static Completable replayDelegateSasl(
        final NetSocket netSocket,
        final ConnectableFlowable<KafkaFrameImpl> frames,
        final DelegateSaslCredentials credentials
    ) {
        // Both requests are built up front. Their headers are kept so each reply can be parsed
        // with the matching API key and version.
        final KafkaFrame saslHandshake = buildSaslHandshake(credentials.mechanism());
        final KafkaFrame saslAuthenticate = buildSaslAuthenticate(credentials.authBytes());
        final RequestHeader saslHandshakeHeader = saslHandshake.requestHeader();
        final RequestHeader saslAuthenticateHeader = saslAuthenticate.requestHeader();

        // Strictly sequential: handshake, check its error, then authenticate. Each reply is taken
        // as the next frame, which holds only because one request is in flight at a time.
        return netSocket
            .rxWrite(BufferInternal.buffer(saslHandshake.all()))
            .andThen(frames.firstOrError())
            .flatMap(handshakeResponse -> {
                final var parsed = (SaslHandshakeResponse) handshakeResponse.responseBody(saslHandshakeHeader);
                // A rejected handshake, for example an unsupported mechanism, stops the exchange
                // before any credential bytes are sent.
                if (parsed.error() != Errors.NONE) {
                    return Single.error(
                        new SaslAuthenticationException("SASL handshake replay rejected by backend: " + parsed.error().name())
                    );
                }
                return netSocket.rxWrite(BufferInternal.buffer(saslAuthenticate.all())).andThen(frames.firstOrError());
            })
            .flatMapCompletable(authResponse -> {
                final var parsed = (SaslAuthenticateResponse) authResponse.responseBody(saslAuthenticateHeader);
                // A rejected authenticate fails the chain, so the payload request is never
                // written.
                if (parsed.error() != Errors.NONE) {
                    return Completable.error(
                        new SaslAuthenticationException(
                            "SASL authenticate replay rejected by backend: " + parsed.error().name() + " (" + parsed.errorMessage() + ")"
                        )
                    );
                }
                return Completable.complete();
            });
    }

    private static KafkaFrame buildSaslHandshake(String mechanism) {
        // Sent at the newest version known to the Kafka library, without consulting the backend's
        // ApiVersions.
        short version = ApiKeys.SASL_HANDSHAKE.latestVersion();
        SaslHandshakeRequestData data = new SaslHandshakeRequestData().setMechanism(mechanism);
        SaslHandshakeRequest request = new SaslHandshakeRequest.Builder(data).build(version);
        // Fixed correlation ids, 0 here and 1 for authenticate, cannot clash because each socket
        // carries a single replay exchange.
        var header = new RequestHeader(
            new org.apache.kafka.common.message.RequestHeaderData()
                .setRequestApiKey(ApiKeys.SASL_HANDSHAKE.id)
                .setRequestApiVersion(version)
                .setCorrelationId(0)
                .setClientId("gio-delegate-replay"),
            ApiKeys.SASL_HANDSHAKE.requestHeaderVersion(version)
        );
        var buffer = org.apache.kafka.common.requests.RequestUtils.serialize(
            header.data(),
            header.headerVersion(),
            request.data(),
            version
        );
        return KafkaFrame.create(io.netty.buffer.Unpooled.wrappedBuffer(buffer));
    }

    private static KafkaFrame buildSaslAuthenticate(byte[] authBytes) {
        short version = ApiKeys.SASL_AUTHENTICATE.latestVersion();
        SaslAuthenticateRequestData data = new SaslAuthenticateRequestData().setAuthBytes(authBytes);
        SaslAuthenticateRequest request = new SaslAuthenticateRequest.Builder(data).build(version);
        var header = new RequestHeader(
            new org.apache.kafka.common.message.RequestHeaderData()
                .setRequestApiKey(ApiKeys.SASL_AUTHENTICATE.id)
                .setRequestApiVersion(version)
                .setCorrelationId(1)
                .setClientId("gio-delegate-replay"),
            ApiKeys.SASL_AUTHENTICATE.requestHeaderVersion(version)
        );
        var buffer = org.apache.kafka.common.requests.RequestUtils.serialize(
            header.data(),
            header.headerVersion(),
            request.data(),
            version
        );
        return KafkaFrame.create(io.netty.buffer.Unpooled.wrappedBuffer(buffer));
    }

    /**
     * Returns true if the endpoint is configured for SASL authentication on the client connection.
     *
     * @param endpoint the endpoint to check.
     */
    public static boolean needsSaslAuthentication(ManagedEndpoint endpoint) {
        // A missing shared configuration or security block means a plain connection with no SASL.
        if (endpoint.sharedConfiguration() == null || endpoint.sharedConfiguration().getSecurity() == null) {
            return false;
        }

        var security = endpoint.sharedConfiguration().getSecurity();

        // NONE and DELEGATE_TO_BROKER are excluded, so neither triggers the configured-mechanism
        // exchange. Delegate credentials go through forwardWithDelegateReplay instead.
        return (
            SecurityProtocol.isSasl(security.getProtocol()) &&
            security.getSasl() != null &&
            security.getSasl().getMechanism() != null &&
            security.getSasl().getMechanism().getType() != SaslMechanismType.NONE &&
            security.getSasl().getMechanism().getType() != SaslMechanismType.DELEGATE_TO_BROKER
        );
    }

    /**
     * Performs SASL authentication: handshake + authenticate exchange with the backend.
     *
     * <p>Frames are fed one at a time to the Kafka channel until it reports ready.
     */
    private static Completable performSaslAuthentication(
        final NetSocketInternal socketInternal,
        final ManagedEndpoint endpoint,
        final ConnectableFlowable<KafkaFrameImpl> frames
    ) {
        var security = endpoint.sharedConfiguration().getSecurity();
        var channelBuilder = createSaslChannelBuilder(security);
        // The bridge key lets the Kafka channel read and write through the Netty context instead
        // of a NIO selector.
        var nioBridgeSelectionKey = new NioBridgeSelectionKey(socketInternal.channelHandlerContext());

        // Random id per channel; -1 leaves the receive size unbounded.
        var kafkaChannel = channelBuilder.buildChannel(
            "gio-backend-forward-" + UUID.randomUUID(),
            nioBridgeSelectionKey,
            -1,
            MemoryPool.NONE,
            new DefaultChannelMetadataRegistry()
        );

        // The first prepare starts the exchange by sending the handshake. prepare runs on the io
        // scheduler rather than the Vert.x event loop, so it never blocks that thread.
        return Completable
            .fromAction(kafkaChannel::prepare)
            .subscribeOn(Schedulers.io())
            .andThen(
                frames
                    .concatMapMaybe(
                        frame ->
                            Maybe.fromCallable(() -> {
                                    // Only feed the channel while authentication is still in progress.
                                    if (!kafkaChannel.ready()) {
                                        // Provide the frame first, then advance the
                                        // authenticator's state machine. A concurrency of 1 keeps
                                        // frames in order and one prepare at a time.
                                        nioBridgeSelectionKey.provide(frame);
                                        kafkaChannel.prepare();
                                    }
                                    // takeWhile completes as soon as the channel is ready and
                                    // drops that subscriber. Later frames, such as the payload
                                    // reply, stay for the next reader of the shared stream.
                                    return frame;
                                })
                                .subscribeOn(Schedulers.io()),
                        1
                    )
                    .takeWhile(frame -> !kafkaChannel.ready())
                    .ignoreElements()
            )
            .doFinally(() -> {
                // Runs on success too. Errors while closing the channel are swallowed so cleanup
                // cannot replace the authentication outcome.
                channelBuilder.close();
                try {
                    kafkaChannel.close();
                } catch (Exception ignored) {}
            });
    }

    /**
     * Creates a SASL-only {@link ChannelBuilder}.
     */
    private static ChannelBuilder createSaslChannelBuilder(Security security) {
        SaslMechanism saslMechanism = security.getSasl().getMechanism();
        Map<String, Object> config = KafkaClientChannelConfigFactory.create(saslMechanism);

        final String saslMechanismToUse;
        // The token variant has no mechanism name of its own and is sent as OAUTHBEARER.
        if (saslMechanism.getType() == SaslMechanismType.OAUTHBEARER_TOKEN) {
            // Token-based OAuth uses the OAUTHBEARER mechanism with a fresh connection id in the JAAS config.
            saslMechanismToUse = "OAUTHBEARER";
            DefaultKafkaClientAuthenticator.appendConnectionIdToJaasConfig(config, UUID.randomUUID().toString());
        } else {
            saslMechanismToUse = saslMechanism.getType().getValue();
        }

        final ConfigDef configDef = new ConfigDef().withClientSaslSupport();
        final LogContext logContext = new LogContext("backend-forward - ");

        // The Kafka classes load login modules and callback handlers through the context class
        // loader. It is pointed at the loader that holds them and restored in finally, even when
        // building fails.
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(KafkaClientAuthenticator.class.getClassLoader());
            // SASL_PLAINTEXT because the channel only runs the SASL exchange over the
            // already-connected socket. The null means no listener name, and true enables the
            // SaslHandshake request.
            return ChannelBuilders.clientChannelBuilder(
                org.apache.kafka.common.security.auth.SecurityProtocol.SASL_PLAINTEXT,
                JaasContext.Type.CLIENT,
                new AbstractConfig(configDef, config),
                null,
                saslMechanismToUse,
                Time.SYSTEM,
                true,
                logContext
            );
        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }
}
