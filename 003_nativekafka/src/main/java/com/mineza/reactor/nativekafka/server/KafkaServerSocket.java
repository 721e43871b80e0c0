package com.mineza.reactor.nativekafka.server;

import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
import com.mineza.reactor.nativekafka.context.DefaultKafkaExecutionContext;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaRequestInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.exception.KafkaServerUnsupportedVersionException;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.interceptor.CompositeFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.FrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.FetchMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.OperationMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.OperationMetricsFrameInterceptor.PHASE;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.ProduceMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerAuthenticator;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerChannelConfigFactory;
import com.mineza.reactor.nativekafka.server.security.KafkaSecurityChain;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.StaleLeaderInvalidator;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.GroupNotCoordinatorInvalidator;

import io.gravitee.gateway.core.component.ComponentProvider;
import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.rxjava3.CompletableHelper;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.RequestHeader;

/**
 * Represents a socket connection between the Kafka Client downstream and the Gateway.
 *
 */
@Slf4j
public class KafkaServerSocket {
    private final NetSocket socket;
    private final KafkaServerAuthenticator kafkaAuthenticator;
    private final KafkaConnectionContextInternal kafkaConnectionContext;
    private final ComponentProvider componentProvider;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final long connectionTimestamp = System.currentTimeMillis();
    private final AtomicBoolean connectionReported = new AtomicBoolean();
    private final AtomicBoolean terminalReported = new AtomicBoolean();
    private final AtomicBoolean errorReported = new AtomicBoolean();
    private final AtomicLong documentSequence = new AtomicLong();
    private final KafkaServerCorrelationService kafkaServerCorrelationService;
    private final NetworkController networkController;
    private final ConnectableFlowable<KafkaFrameImpl> frames;
    /** Completes when the socket is closed: its frames end then, even while it is paused (drained). */
    private final CompletableSubject socketClosed = CompletableSubject.create();
    private KafkaFrameImpl pendingFrame;
    private final String localAddress;
    private final String remoteAddress;
    private final FrameInterceptor requestInterceptor;
    private final FrameInterceptor responseInterceptor;

    private KafkaServerSocket(
        NetSocket netSocket,
        KafkaServerAuthenticator kafkaAuthenticator,
        KafkaConnectionContextInternal kafkaConnectionContext,
        ComponentProvider componentProvider,
        KafkaServerCorrelationService kafkaServerCorrelationService,
        FrameInterceptor responseInterceptor,
        FrameInterceptor requestInterceptor
    ) {
        this.socket = netSocket;
        this.kafkaAuthenticator = kafkaAuthenticator;
        this.kafkaConnectionContext = kafkaConnectionContext;
        this.componentProvider = componentProvider;
        this.kafkaServerCorrelationService = kafkaServerCorrelationService;
        // Relies on the Vert.x socket delegate being a NetSocketInternal in order to reach the
        // Netty channel.
        this.networkController =
            new KafkaServerNetworkController(((NetSocketInternal) netSocket.getDelegate()).channelHandlerContext().channel());
        // publish() shares one socket subscription between authenticate() and toFlowable(), so
        // each buffer becomes one frame seen by a single pipeline. No frame flows until the
        // ConnectableFlowable is connected.
        this.frames = socket.toFlowable().map(KafkaFrameImpl::new).takeUntil(socketClosed.toFlowable()).publish();
        this.responseInterceptor = responseInterceptor;
        this.requestInterceptor = requestInterceptor;
        // Null when the socket reports no address. These values are only used in the close log.
        this.localAddress =
            socket.localAddress() == null ? null : socket.localAddress().host() + ":" + socket.localAddress().port();
        this.remoteAddress =
            socket.remoteAddress() == null ? null : socket.remoteAddress().host() + ":" + socket.remoteAddress().port();
    }

    public Completable authenticate() {
        return kafkaAuthenticator
            .authenticate(frames)
            .doOnSuccess(frame -> {
                pendingFrame = frame;
                // a plaintext client's first request, read before the connection is reported
                readClientInfo(frame);
            })
            .ignoreElement();
    }

    /**
     * Creates a {@link KafkaServerSocket} from a {@link NetSocket}.
     *
     * @param netSocket          The NetSocket.
     * @param componentProvider    The ComponentProvider.
     * @param kafkaSecurityChain The KafkaSecurityChain.
     * @param kafkaConnectionContext the connection context
     * @param kafkaChannelConfigFactory the KafkaChannelConfigFactory
     * @param configuration the gateway configuration
     * @param apiVersionsEndpoint the endpoint ApiVersions would be negotiated with; not used: ApiVersions requests are
     *                            forwarded to the broker
     * @return the created {@link KafkaServerSocket}.
     */
    public static KafkaServerSocket create(
        NetSocket netSocket,
        ComponentProvider componentProvider,
        KafkaSecurityChain kafkaSecurityChain,
        KafkaConnectionContextInternal kafkaConnectionContext,
        KafkaServerChannelConfigFactory kafkaChannelConfigFactory,
        Configuration configuration,
        Single<ManagedEndpoint> apiVersionsEndpoint
    ) {
        Node node = componentProvider.getComponent(Node.class);
        KafkaServerCorrelationService kafkaServerCorrelationService = new KafkaServerCorrelationService(configuration);

        NetSocketInternal socketInternal = (NetSocketInternal) netSocket.getDelegate();
        ChannelHandlerContext channelHandlerContext = socketInternal.channelHandlerContext();
        // The server codecs go onto the Netty pipeline before the constructor builds the frame
        // flowable, so buffers reaching KafkaFrameImpl pass through them.
        KafkaCodecApplier.applyForServer(channelHandlerContext.pipeline());

        KafkaServerAuthenticator kafkaAuthenticator = KafkaServerAuthenticator.create(
            channelHandlerContext,
            kafkaSecurityChain,
            kafkaConnectionContext,
            kafkaChannelConfigFactory
        );

        boolean metricsEnabled = configuration.getProperty("services.metrics.enabled", Boolean.class, false);

        // The operation metrics open (request received) and close (response sent) each request; they apply when a
        // meter registry or the reporter takes them. The produce and fetch metrics only with metrics enabled. On a
        // virtual cluster's broker session, a stale leader expires the merged metadata and NOT_COORDINATOR the group's
        // route; on other sessions they do nothing.
        List<FrameInterceptor> responseInterceptors = new ArrayList<>(
            List.of(new OperationMetricsFrameInterceptor(PHASE.END), new StaleLeaderInvalidator(), new GroupNotCoordinatorInvalidator())
        );
        List<FrameInterceptor> requestInterceptors = new ArrayList<>(List.of(new OperationMetricsFrameInterceptor(PHASE.START)));
        if (metricsEnabled) {
            responseInterceptors.add(1, new FetchMetricsFrameInterceptor(Direction.downstream, node));
            requestInterceptors.add(new ProduceMetricsFrameInterceptor(Direction.downstream, node));
        }
        FrameInterceptor responseInterceptor = new CompositeFrameInterceptor(responseInterceptors);
        FrameInterceptor requestInterceptor = new CompositeFrameInterceptor(requestInterceptors);

        KafkaServerSocket kafkaServerSocket = new KafkaServerSocket(
            netSocket,
            kafkaAuthenticator,
            kafkaConnectionContext,
            componentProvider,
            kafkaServerCorrelationService,
            responseInterceptor,
            requestInterceptor
        );

        netSocket.exceptionHandler(error -> {
            log.error("Exception in KafkaServerSocket", error);
            kafkaServerSocket.closeSocketNow();
        });

        netSocket.closeHandler(ignored -> kafkaServerSocket.closeSocketNow());

        return kafkaServerSocket;
    }

    private void closeSocketNow() {
        // Subscribes at once with an observer that ignores the outcome, then ends the frames and
        // closes the authenticator's channel.
        this.close().subscribe(CompletableHelper.nullObserver());
        socketClosed.onComplete();
        if (kafkaAuthenticator != null) {
            kafkaAuthenticator.closeChannel();
        }
    }

    /** When the client connected, in epoch millis. */
    public long connectionTimestamp() {
        return connectionTimestamp;
    }

    public String remoteAddress() {
        return remoteAddress;
    }

    public String localAddress() {
        return localAddress;
    }

    /** Whether the connection's establishment was reported. */
    public boolean isConnectionReported() {
        return connectionReported.get();
    }

    public void markConnectionReported() {
        connectionReported.set(true);
    }

    /** Whether an error report marked the connection as failed. */
    public boolean endedInFailure() {
        return Boolean.TRUE.equals(kafkaConnectionContext.getInternalAttribute("kafka.connection.failed"));
    }

    /** True the first time only: the connection's end (disconnect or terminal error) is reported once. */
    public boolean markTerminalReported() {
        return terminalReported.compareAndSet(false, true);
    }

    /** True the first time only: one non-terminal error is reported per connection. */
    public boolean markErrorReported() {
        return errorReported.compareAndSet(false, true);
    }

    /** 1, 2, ... for the documents reported about this connection. */
    public long nextDocumentSequence() {
        return documentSequence.incrementAndGet();
    }

    /**
     * The client's frames as they arrive, shared with authentication and {@link #toFlowable()}: first the frame left
     * over from authentication, if any. Authentication connected them, and they stay connected until the socket ends,
     * so that the frames arriving between two readers (the delegate SASL relay, then the requests' flow) wait for the
     * next one.
     */
    public Flowable<KafkaFrameImpl> frameFlow() {
        Flowable<KafkaFrameImpl> frameFlow = frames;
        if (pendingFrame != null) {
            // The frame left over from authentication is emitted first and only once, because
            // doOnSubscribe clears it. concatWith subscribes to the live frames only after that
            // frame is emitted, which keeps arrival order.
            frameFlow =
                Flowable
                    .defer(() -> Flowable.just(pendingFrame).doOnSubscribe(subscription -> pendingFrame = null))
                    .concatWith(frames);
        }
        return frameFlow;
    }

    public int port() {
        return this.socket.localAddress().port();
    }

    public String host() {
        // When the client sent a TLS server name, that name is returned; otherwise the local
        // address host is used.
        String sni = socket.indicatedServerName();
        if (sni != null) {
            return sni;
        }

        return this.socket.localAddress().host();
    }

    /**
     * Returns a Flowable of KafkaExecutionContext of this socket.
     *
     * @return the Flowable
     */
    public Flowable<KafkaExecutionContextInternal> toFlowable() {
        // concatMapMaybe handles one frame at a time in arrival order. A frame whose Maybe
        // completes empty produces no execution context.
        return frameFlow().concatMapMaybe(kafkaAuthenticator::reAuthenticate).concatMapMaybe(this::map);
    }

    private Maybe<KafkaExecutionContextInternal> map(KafkaFrame kafkaFrame) {
        try {
            checkApiVersionsRequest(kafkaFrame);
        } catch (KafkaServerUnsupportedVersionException uve) {
            ApiLog.debug(
                kafkaConnectionContext,
                log,
                "[{}_REQUEST] [correlationId:{}] Supported version [min: {}, max: {}] but got version [{}]. Sending supported versions to the client.",
                kafkaFrame.requestHeader().apiKey(),
                kafkaFrame.requestHeader().correlationId(),
                uve.minSupportedVersion(),
                uve.maxSupportedVersion(),
                uve.requestedVersion()
            );

            // Answered directly, with no execution context and no correlation entry. The write's
            // Maybe completes empty, so nothing is emitted for this frame.
            return socket.write(BufferInternal.buffer(uve.getApiVersionsResponse().frame().all())).toMaybe();
        }

        readClientInfo(kafkaFrame);
        return Maybe.just(newExecutionContext(kafkaFrame));
    }

    /**
     * The execution context of a client frame, registered with the correlation service so that its response is written
     * in turn; also for frames read through {@link #frameFlow()}.
     */
    public KafkaExecutionContextInternal newExecutionContext(KafkaFrame kafkaFrame) {
        KafkaRequestInternal kafkaRequest = (KafkaRequestInternal) KafkaRequestInternal.create(kafkaFrame);

        DefaultKafkaExecutionContext ctx = new DefaultKafkaExecutionContext(
            kafkaRequest,
            componentProvider,
            this,
            kafkaConnectionContext
        );

        ApiLog.debug(
                kafkaConnectionContext,
                log,
                "[{}_REQUEST] [correlationId:{}] Received from downstream client",
                ctx.apiKey(),
                ctx.request().frame().requestHeader().correlationId()
        );

        ctx.templateVariableProviders(kafkaConnectionContext.templateVariableProviders());
        ctx.networkController(networkController);

        requestInterceptor.intercept(ctx, kafkaFrame);

        // The context is registered before it is emitted, so the correlation service already holds
        // this request when its response reaches write().
        kafkaServerCorrelationService.offer(ctx);
        return ctx;
    }

    /**
     * Writes the response of a Kafka execution context to the downstream client, then drains the next pending responses.
     *
     * @param ctx the execution context
     * @return a Completable
     */
    public Completable write(KafkaExecutionContextInternal ctx) {
        // Deferred so the pop decision is taken at subscription time, not when write() is called.
        return Completable.defer(() -> {
            // When pop() returns false, nothing is sent for ctx here. drain() writes whatever
            // nextToPop() yields, and this ctx is sent by a later write or drain.
            if (kafkaServerCorrelationService.pop(ctx)) {
                ApiLog.debug(
                    kafkaConnectionContext,
                    log,
                    "[{}_RESPONSE] [correlationId:{}] Sending to downstream client",
                    ctx.apiKey(),
                    ctx.correlationId()
                );

                KafkaFrame kafkaFrame = ctx.response().frame();

                responseInterceptor.intercept(ctx, kafkaFrame);

                // Once this response is written, drain() flushes any queued responses. drain and
                // write call each other until nextToPop() returns null.
                return socket.rxWrite(BufferInternal.buffer(kafkaFrame.all())).andThen(drain());
            } else {
                return drain();
            }
        });
    }

    public void pause() {
        this.socket.pause();
    }

    public Completable close() {
        // The correlation service is closed immediately, while the socket closes only when the
        // returned Completable is subscribed.
        kafkaServerCorrelationService.close();
        return socket
            .rxClose()
            .doOnSubscribe(
                disposable -> {
                    // close() can run twice, from the exception handler and then from the close
                    // handler. This flag only limits the log line to a single entry.
                    if (closed.compareAndSet(false, true)) {
                        ApiLog.debug(
                            kafkaConnectionContext,
                            log,
                            "Closing server socket for [remoteAddress:{}] [localAddress:{}]",
                            remoteAddress,
                            localAddress
                        );
                    }
                }
            );
    }

    public boolean hasPendingRequests() {
        // A request counts as pending while the correlation service still holds at least one
        // correlation ID.
        return !kafkaServerCorrelationService.getCorrelationIds().isEmpty();
    }

    public NetSocket delegate() {
        return socket;
    }

    private Completable drain() {
        return Completable.defer(() -> {
            KafkaExecutionContextInternal ctx = kafkaServerCorrelationService.nextToPop();
            if (ctx != null) {
                return write(ctx);
            } else {
                return Completable.complete();
            }
        });
    }

    /**
     * Sets on the connection the client's id and, from version 3, its software name and version, as its ApiVersions
     * request gives them. Over SASL the client sends it again once authenticated, in a version that carries them. One too
     * new to parse is answered with the supported versions and sent again in one of them.
     */
    private void readClientInfo(KafkaFrame frame) {
        RequestHeader requestHeader = frame.requestHeader();
        if (requestHeader.apiKey() == ApiKeys.API_VERSIONS && requestHeader.apiVersion() <= ApiKeys.API_VERSIONS.latestVersion()) {
            ApiVersionsRequestData data = ((ApiVersionsRequest) frame.requestBody()).data();
            kafkaConnectionContext.setInternalAttribute("kafka.connection.client-id", requestHeader.clientId());
            kafkaConnectionContext.setInternalAttribute("kafka.connection.client-software-name", data.clientSoftwareName());
            kafkaConnectionContext.setInternalAttribute("kafka.connection.client-software-version", data.clientSoftwareVersion());
        }
    }

    private void checkApiVersionsRequest(KafkaFrame frame) throws KafkaServerUnsupportedVersionException {
        RequestHeader requestHeader = frame.requestHeader();
        // Only ApiVersions requests newer than the linked Kafka library's latest version are
        // rejected; every other request passes. The response lists the supported versions, so a
        // Kafka client can retry with one of them.
        if (requestHeader.apiKey() == ApiKeys.API_VERSIONS && requestHeader.apiVersion() > ApiKeys.API_VERSIONS.latestVersion()) {
            throw new KafkaServerUnsupportedVersionException(requestHeader);
        }
    }
}
