/*
 * Wraps the gateway's connection to an upstream Kafka broker: it picks how to authenticate to the
 * broker, runs a fixed start-up exchange, then writes client requests and turns broker responses
 * back into execution contexts. Every incoming buffer becomes a frame on one published stream,
 * which the authenticator, the internal start-up handlers and toFlowable share. write stores each
 * request's context under its correlation id, and the read path removes that entry to pair a
 * response with its request, run the response interceptors and rewrite the frame. authenticate
 * must run first: it sends ApiVersions, uses the broker's Metadata range to pick the Metadata
 * version, then checks the resolved broker. A close or error on the socket closes it together with
 * the paired server socket and the authenticator's channel.
 */
package com.mineza.reactor.nativekafka.client;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.broker.PortBasedBrokerResolver;
import com.mineza.reactor.nativekafka.client.authentication.BackendLoginExecutor;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslKafkaClientAuthenticator;
import com.mineza.reactor.nativekafka.client.authentication.KafkaClientAuthenticator;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestCorrelationIdGenerator;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
import com.mineza.reactor.nativekafka.context.DefaultKafkaExecutionContext;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaRequestInternal;
import com.mineza.reactor.nativekafka.context.KafkaResponseInternal;
import com.mineza.reactor.nativekafka.endpoint.DefaultKafkaEndpointManager;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.interceptor.CompositeFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.FrameInterceptor;
import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.FetchMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.OperationMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.OperationMetricsFrameInterceptor.PHASE;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.ProduceMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.interceptor.metrics.ProduceResponseMetricsFrameInterceptor;
import com.mineza.reactor.nativekafka.internals.rewrite.ApiVersionsResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.CompositeFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.DescribeClusterResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.DescribeQuorumResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.FetchResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.FindCoordinatorResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.FrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.MetadataResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.ProduceResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.ShareAcknowledgeResponseFrameRewriter;
import com.mineza.reactor.nativekafka.internals.rewrite.ShareFetchResponseFrameRewriter;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.rxjava3.CompletableHelper;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

@Slf4j
public class KafkaClientSocket {

    /**
     * Key under which the broker's Metadata entry from the internal ApiVersions response is kept
     * on the connection context until the internal Metadata request reads and removes it.
     */
    private static final String ATTR_INTERNAL_KAFKA_BROKER_METADATA_API_VERSIONS = "ATTR_INTERNAL_KAFKA_BROKER_METADATA_API_VERSIONS";

    private final NetSocket socket;
    private final KafkaClientCorrelationService kafkaClientCorrelationService;
    private final KafkaClientAuthenticator kafkaAuthenticator;
    private final FrameRewriter frameRewriter;
    private final FrameInterceptor requestInterceptor;
    private final FrameInterceptor responseInterceptor;
    /**
     * Numbers only the two internal start-up requests; requests written through write(context)
     * keep the correlation id already in their header.
     */
    private final KafkaRequestCorrelationIdGenerator correlationIdGenerator = new KafkaRequestCorrelationIdGenerator();
    /**
     * Set only by the first subscription to close(), so the closing line is logged once however
     * many times close runs, while the socket close itself is still requested each time.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final KafkaConnectionContextInternal kafkaConnectionContextInternal;
    private final BrokerResolver brokerResolver;
    /**
     * Published so one read of the socket is shared by every subscriber; per RxJava's publish,
     * nothing flows until the stream is connected, and a subscriber gets only frames emitted after
     * it subscribed.
     */
    private final ConnectableFlowable<KafkaFrameImpl> frames;
    private final KafkaServerSocket kafkaServerSocket;
    /**
     * Exposed for other code to set and read; nothing in this class assigns it.
     */
    @Getter
    @Setter
    private KafkaPrincipal principal;
    /**
     * Kept as "host:port" strings for log lines, or null when the socket reports no address.
     */
    private final String localAddress;
    private final String remoteAddress;

    private KafkaClientSocket(
        NetSocket socket,
        KafkaClientAuthenticator kafkaAuthenticator,
        KafkaClientCorrelationService kafkaClientCorrelationService,
        FrameRewriter frameRewriter,
        FrameInterceptor responseInterceptor,
        FrameInterceptor requestInterceptor,
        KafkaConnectionContextInternal kafkaConnectionContext,
        BrokerResolver brokerResolver,
        KafkaServerSocket kafkaServerSocket
    ) {
        this.socket = socket;
        this.kafkaAuthenticator = kafkaAuthenticator;
        this.frameRewriter = frameRewriter;
        this.responseInterceptor = responseInterceptor;
        this.requestInterceptor = requestInterceptor;
        this.kafkaClientCorrelationService = kafkaClientCorrelationService;
        this.kafkaConnectionContextInternal = kafkaConnectionContext;
        this.brokerResolver = brokerResolver;
        // Each buffer the socket emits becomes one KafkaFrameImpl, mapped once per buffer however
        // many subscribers share the published stream.
        this.frames =
            socket
                .toFlowable()
                .map(buffer -> new KafkaFrameImpl(buffer))
                .publish();
        this.kafkaServerSocket = kafkaServerSocket;

        this.localAddress = socket.localAddress() == null ? null : socket.localAddress().host() + ':' + socket.localAddress().port();
        this.remoteAddress = socket.remoteAddress() == null ? null : socket.remoteAddress().host() + ':' + socket.remoteAddress().port();
    }

    public Completable authenticate() {
        // Each step starts only when the one before completes: the authenticator gets the shared
        // frames, then ApiVersions, whose answer sets the Metadata version, then Metadata, whose
        // answer checks the broker address. An error at any step ends the chain with no later
        // request sent.
        return this.kafkaAuthenticator.authenticate(this.frames)
            .andThen(sendInternalApiVersionsRequest())
            .andThen(sendInternalMetadataRequest())
            .doOnComplete(() -> ApiLog.debug(kafkaConnectionContextInternal, log, "Kafka Client Socket initialization complete for [remoteAddress:{}] [localAddress:{}]", remoteAddress, localAddress));
    }

    /**
     * The socket once its authenticator is made. Delegate-to-broker relays the client's own SASL exchange to the broker;
     * else the gateway logs in with the endpoint's security, a SASL login off the event loop within the node's bound of
     * backend logins, given up if the client left before it started.
     */
    public static Single<KafkaClientSocket> create(
        NetSocket netSocket,
        KafkaConnectionContextInternal kafkaConnectionContext,
        BrokerResolver brokerResolver,
        KafkaServerSocket kafkaServerSocket,
        Configuration configuration,
        BackendLoginExecutor backendLoginExecutor
    ) {
        // The Netty channel context is needed to put the Kafka client codec on the pipeline and to
        // hand to the authenticators; the cast takes the socket's delegate to be the internal
        // Vert.x socket type.
        final NetSocketInternal socketInternal = (NetSocketInternal) netSocket.getDelegate();
        final ChannelHandlerContext channelHandlerContext = socketInternal.channelHandlerContext();
        // Done before any authenticator is made, so the codec is on the pipeline before the first
        // frame is read or written.
        KafkaCodecApplier.applyForClient(channelHandlerContext.pipeline());
        // The endpoint and the cluster index are attributes set on the connection context
        // elsewhere; the security read from them can be null, which every branch below allows for.
        ManagedEndpoint managedKafkaEndpoint = (ManagedEndpoint) kafkaConnectionContext.getInternalAttribute(DefaultKafkaEndpointManager.ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT);
        // The security of the backend cluster the session is bound to, when the endpoint has several.
        final Security security = managedKafkaEndpoint.backendFor(kafkaConnectionContext.getInternalAttribute(KafkaClient.ATTR_KAFKA_CLUSTER_INDEX))
            .sharedConfiguration().getSecurity();
        final Single<KafkaClientAuthenticator> kafkaAuthenticator;
        // Delegation is checked first, so a delegating endpoint uses the relay even when its
        // protocol is also SASL.
        if (security != null && security.isDelegateToBroker()) {
            kafkaAuthenticator = Single.just(new DelegateSaslKafkaClientAuthenticator(kafkaServerSocket, netSocket, kafkaConnectionContext));
        } else if (security != null && SecurityProtocol.isSasl(security.getProtocol())) {
            // The client's own channel, taken from the connection context's socket rather than the
            // broker socket; its isActive check is what lets the executor drop a login once the
            // client has gone.
            final var client = ((NetSocketInternal) kafkaConnectionContext.netSocket().getDelegate()).channelHandlerContext().channel();
            // The authenticator is built by the supplier inside the executor rather than here; the
            // API id, the liveness check and closeChannel go with the task.
            kafkaAuthenticator = backendLoginExecutor.submit(
                kafkaConnectionContext.getComponent(NativeApi.class).getId(),
                client::isActive,
                () -> KafkaClientAuthenticator.create(channelHandlerContext, security, kafkaConnectionContext),
                KafkaClientAuthenticator::closeChannel
            );
        } else {
            // Non-SASL security, and null security, build the authenticator at once without the
            // executor.
            kafkaAuthenticator = Single.just(KafkaClientAuthenticator.create(channelHandlerContext, security, kafkaConnectionContext));
        }
        // The socket is built only after the authenticator is ready, so a failed or dropped login
        // leaves no socket and registers no close handlers.
        return kafkaAuthenticator.map(authenticator -> create(netSocket, authenticator, kafkaConnectionContext, brokerResolver, kafkaServerSocket, configuration));
    }

    private static KafkaClientSocket create(
        NetSocket netSocket,
        KafkaClientAuthenticator kafkaAuthenticator,
        KafkaConnectionContextInternal kafkaConnectionContext,
        BrokerResolver brokerResolver,
        KafkaServerSocket kafkaServerSocket,
        Configuration configuration
    ) {
        final Node node = kafkaConnectionContext.getComponent(Node.class);
        // One correlation store per socket, so correlation ids only need to be distinct on this
        // broker connection.
        final KafkaClientCorrelationService kafkaClientCorrelationService = new KafkaClientCorrelationService(configuration);
        // Every correlated response passes through this composite. The rewriters that take
        // brokerResolver::getBrokerMapping hold the method reference, not a mapping, so the
        // mapping is read whenever they invoke it; a port-based resolver also hands populateSlots
        // to the Metadata rewriter.
        final FrameRewriter frameRewriter = new CompositeFrameRewriter(
            Arrays.asList(
                new ApiVersionsResponseFrameRewriter(kafkaConnectionContext),
                brokerResolver instanceof PortBasedBrokerResolver ports
                    ? new MetadataResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping, ports::populateSlots)
                    : new MetadataResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new FindCoordinatorResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new DescribeClusterResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new ProduceResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new FetchResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new ShareFetchResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new ShareAcknowledgeResponseFrameRewriter(kafkaConnectionContext, brokerResolver::getBrokerMapping),
                new DescribeQuorumResponseFrameRewriter(kafkaConnectionContext)
            )
        );
        // Metrics are off unless configured: the produce and fetch interceptors are then left out.
        // The composites are never null, so the write and poll paths call them unconditionally.
        final boolean metricsEnabled = configuration.getProperty("services.metrics.enabled", Boolean.class, false);
        // Upstream responses feed fetch metrics and the produce records refused, and upstream requests feed produce metrics.
        // The operation metrics time the exchange with the broker: from the request sent to its response received.
        final List<FrameInterceptor> responseInterceptors = new ArrayList<>(List.of(new OperationMetricsFrameInterceptor(PHASE.AFTER_ENDPOINT)));
        // The operation metrics interceptors are added whatever the metrics setting,
        // BEFORE_ENDPOINT on requests and AFTER_ENDPOINT on responses.
        final List<FrameInterceptor> requestInterceptors = new ArrayList<>(List.of(new OperationMetricsFrameInterceptor(PHASE.BEFORE_ENDPOINT)));
        if (metricsEnabled) {
            responseInterceptors.add(new FetchMetricsFrameInterceptor(Direction.upstream, node));
            responseInterceptors.add(new ProduceResponseMetricsFrameInterceptor(Direction.upstream));
            requestInterceptors.add(new ProduceMetricsFrameInterceptor(Direction.upstream, node));
        }
        final FrameInterceptor responseInterceptor = new CompositeFrameInterceptor(responseInterceptors);
        final FrameInterceptor requestInterceptor = new CompositeFrameInterceptor(requestInterceptors);
        // The response interceptor is passed before the request interceptor, matching the
        // constructor's parameter order.
        final KafkaClientSocket kafkaClientSocket = new KafkaClientSocket(
            netSocket,
            kafkaAuthenticator,
            kafkaClientCorrelationService,
            frameRewriter,
            responseInterceptor,
            requestInterceptor,
            kafkaConnectionContext,
            brokerResolver,
            kafkaServerSocket
        );
        // Handlers are set after construction because they close this instance; an error is logged
        // and then treated like a close.
        netSocket.exceptionHandler(
            throwable -> {
                log.error("Exception in KafkaClientSocket", throwable);
                kafkaClientSocket.closeSocket();
            }
        );

        // A close from either end runs closeSocket, which also closes the server socket and the
        // authenticator's channel.
        netSocket.closeHandler(
            event -> kafkaClientSocket.closeSocket()
        );

        return kafkaClientSocket;
    }

    /**
     * Both the exception and close handlers can reach this, so it may run more than once; each run
     * subscribes to close again.
     */
    private void closeSocket() {
        closeNow();
        // Skips the channel close when no authenticator was passed in.
        if (kafkaAuthenticator != null) {
            kafkaAuthenticator.closeChannel();
        }
    }

    public Flowable<KafkaExecutionContextInternal> toFlowable() {
        // refCount connects the shared frames on the first subscriber and disconnects when the
        // last one leaves; concatMapMaybe keeps responses in arrival order and drops frames that
        // match no request.
        return this.frames
            .refCount()
            .concatMapMaybe(this::maybeMapToContext);
    }

    public Completable write(KafkaExecutionContextInternal kafkaExecutionContext) {
        // Deferred so interception, the correlation entry and the write happen on subscription,
        // once per subscribe.
        return Completable.defer(
                () -> {
                    final KafkaRequestInternal kafkaRequest = kafkaExecutionContext.request();
                    final KafkaFrame kafkaFrame = kafkaRequest.frame();
                    final int correlationId = kafkaRequest.headerDelegate().correlationId();

                    ApiLog.debug(kafkaConnectionContextInternal, log, "[{}_REQUEST] [correlationId:{}] Sending to upstream broker", kafkaRequest.headerDelegate().apiKey(), correlationId);

                    // Request interceptors see the frame before it is stored or sent.
                    this.requestInterceptor.intercept(kafkaExecutionContext, kafkaRequest.frame());

                    // Stored before the bytes go out, so the entry is already there when the
                    // broker's response is read.
                    this.kafkaClientCorrelationService.put(correlationId, kafkaExecutionContext);
                    return this.socket.rxWrite(BufferInternal.buffer(kafkaFrame.all()));
                }
            )
        ;
    }

    /**
     * Used for the internal start-up requests: the frame is parsed as a request and put in a new
     * context whose other three arguments are null, then sent through write(context), so its
     * response is correlated and rewritten like any other.
     */
    public Completable write(KafkaFrame frame) {
        return Completable.defer(
            () -> {
                final KafkaRequestInternal request = (KafkaRequestInternal) KafkaRequestInternal.create(frame);
                final DefaultKafkaExecutionContext context = new DefaultKafkaExecutionContext(request, null, null, null);
                return this.write(context);
            }
        );
    }

    /**
     * Completes when the Vert.x socket close completes; the log happens on subscription.
     */
    public Completable close() {
        return socket
            .close()
            .doOnSubscribe(
                disposable -> {
                    // compareAndSet lets only the first subscription log the close.
                    if (closed.compareAndSet(false, true)) {
                        ApiLog.debug(kafkaConnectionContextInternal, log, "Closing client socket for [remoteAddress:{}] [localAddress:{}]", remoteAddress, localAddress);
                    }
                }
            )
        ;
    }

    /**
     * Returns an empty Maybe instead of null, since RxJava streams cannot carry null values.
     */
    private Maybe<KafkaExecutionContextInternal> maybeMapToContext(KafkaFrame kafkaFrame) {
        final KafkaExecutionContextInternal kafkaExecutionContext = mapToContext(kafkaFrame);
        if (kafkaExecutionContext == null) {
            return Maybe.empty();
        }
        return Maybe.just(kafkaExecutionContext);
    }

    /**
     * Returns null when no request matches; otherwise the same stored context comes back with its
     * response set.
     */
    private KafkaExecutionContextInternal mapToContext(KafkaFrame kafkaFrame) {
        KafkaExecutionContextInternal kafkaExecutionContext = pollCorrelatedContext(kafkaFrame);

        if (kafkaExecutionContext != null) {
            // The rewriter and the response are given the request's header, because a Kafka
            // response is read by the apiKey and version of the request it answers.
            final KafkaResponseInternal response = (KafkaResponseInternal) KafkaResponseInternal.create(
                kafkaExecutionContext.request().headerDelegate(),
                frameRewriter.rewrite(
                    kafkaExecutionContext.request().headerDelegate(),
                    kafkaFrame
                )
            );

            kafkaExecutionContext.response(response);
        }

        return kafkaExecutionContext;
    }

    private KafkaExecutionContextInternal pollCorrelatedContext(KafkaFrame kafkaFrame) {
        // The correlation id is the only key the response shares with the stored request.
        final int correlationId = kafkaFrame.responseCorrelationId();

        ApiLog.trace(kafkaConnectionContextInternal, log, "Polling message request with correlationId [{}]", correlationId);

        // Removed rather than read, so each stored context matches at most one response; a later
        // frame with the same id finds nothing and is dropped.
        final KafkaExecutionContextInternal kafkaExecutionContext = kafkaClientCorrelationService.remove(correlationId);
        if (kafkaExecutionContext == null) {
            ApiLog.warn(kafkaConnectionContextInternal, log, "[{}_REQUEST] [correlationId:{}] Unable to correlate the received response with its corresponding request. Ignoring", kafkaFrame.requestHeader().apiKey(), correlationId);
            return null;
        }

        ApiLog.debug(kafkaConnectionContextInternal, log, "[{}_RESPONSE] [correlationId:{}] Received from upstream broker", kafkaExecutionContext.apiKey(), kafkaExecutionContext.correlationId());

        // Response interceptors run here, before mapToContext rewrites the frame, so they see the
        // broker's frame as received.
        this.responseInterceptor.intercept(kafkaExecutionContext, kafkaFrame);

        return kafkaExecutionContext;
    }

    /**
     * Closes this socket and the server socket together; mergeArrayDelayError lets both closes run
     * even if one fails, and the null observer drops the outcome.
     */
    private void closeNow() {
        Completable
            .mergeArrayDelayError(this.close(), this.kafkaServerSocket.close())
            .subscribe(CompletableHelper.nullObserver());
    }

    private Completable sendInternalApiVersionsRequest() {
        // The request is built only on subscription; after the write completes, the first frame on
        // the shared stream is taken as its response.
        return Completable.defer(
                () -> {
                    // Numbered by this socket's generator, and stored by write, so the reply can
                    // be correlated like a client response.
                    final KafkaFrame apiVersionRequestFrame = KafkaRequestFactory.createInitialApiVersionsRequest(correlationIdGenerator);
                    ApiLog.debug(kafkaConnectionContextInternal, log, "[API_VERSIONS_REQUEST] [correlationId:{}] Sending internal apiVersions request to broker", apiVersionRequestFrame.requestHeader().correlationId());
                    return this.write(apiVersionRequestFrame);
                }
            )
            .andThen(
                this.frames
                    .firstElement()
                    .concatMapCompletable(this::handleInternalApiVersionsResponse)
            );
    }

    /**
     * Goes through mapToContext so the reply is correlated, intercepted and rewritten like any
     * other; if it matches no request nothing is stored, and the Metadata step falls back to the
     * latest stable version.
     */
    private Completable handleInternalApiVersionsResponse(KafkaFrame kafkaFrame) {
        final KafkaExecutionContextInternal kafkaExecutionContext = mapToContext(kafkaFrame);
        if (kafkaExecutionContext != null) {
            final int correlationId = kafkaExecutionContext.correlationId();
            ApiLog.debug(kafkaConnectionContextInternal, log, "[API_VERSIONS_RESPONSE] [correlationId:{}] Received internal apiVersions response from broker", correlationId);
            // The data read here is what the ApiVersions rewriter returned; find gives null when
            // the broker lists no Metadata key, which also leads to the fallback.
            final ApiVersionsResponseData.ApiVersion metadataVersionApiVersions =
                ((ApiVersionsResponseData) kafkaExecutionContext.response().delegate().data())
                    .apiKeys()
                    .find(ApiKeys.METADATA.id);
            kafkaConnectionContextInternal.setInternalAttribute(ATTR_INTERNAL_KAFKA_BROKER_METADATA_API_VERSIONS, metadataVersionApiVersions);
        }
        // Completes even when the frame matched no request, so start-up always goes on to
        // Metadata.
        return Completable.complete();
    }

    private Completable sendInternalMetadataRequest() {
        return Completable.defer(
                () -> {
                    // Read once and then removed, so the broker's Metadata range serves only this
                    // request. Without it, the latest stable Metadata version is used. Otherwise
                    // the lower of the broker's max version and the latest stable version is used.
                    final ApiVersionsResponseData.ApiVersion metadataApiVersion = (ApiVersionsResponseData.ApiVersion) kafkaConnectionContextInternal.getInternalAttribute(ATTR_INTERNAL_KAFKA_BROKER_METADATA_API_VERSIONS);
                    kafkaConnectionContextInternal.removeInternalAttribute(ATTR_INTERNAL_KAFKA_BROKER_METADATA_API_VERSIONS);
                    // latestVersion(false) leaves unstable versions out.
                    short metadataVersion = ApiKeys.METADATA.latestVersion(false);
                    if (metadataApiVersion != null) {
                        // Example: if the broker's max were 9 and the stable latest were 12, the
                        // request uses 9; a broker max above the stable latest gives the stable
                        // latest.
                        metadataVersion = (short) Math.min(metadataApiVersion.maxVersion(), metadataVersion);
                    }

                    // Uses the same generator as the ApiVersions request, so this request gets the
                    // following id.
                    final KafkaFrame metadataRequestFrame = KafkaRequestFactory.createInitialMetadataRequest(correlationIdGenerator, metadataVersion);
                    ApiLog.debug(kafkaConnectionContextInternal, log, "[METADATA_REQUEST] [correlationId:{}, apiVersion:{}] Sending internal metadata request to broker", metadataRequestFrame.requestHeader().correlationId(), metadataRequestFrame.requestHeader().apiVersion());
                    return this.write(metadataRequestFrame);
                }
            )
            .andThen(
                this.frames
                    .firstElement()
                    .concatMapCompletable(this::handleInternalMetadataResponse)
            );
    }

    /**
     * Only a correlated frame is checked; a frame that matches no request completes start-up with
     * no address check.
     */
    private Completable handleInternalMetadataResponse(KafkaFrame kafkaFrame) {
        final KafkaExecutionContextInternal kafkaExecutionContext = mapToContext(kafkaFrame);
        if (kafkaExecutionContext != null) {
            final int correlationId = kafkaExecutionContext.correlationId();
            ApiLog.debug(kafkaConnectionContextInternal, log, "[METADATA_RESPONSE] [correlationId:{}] Received internal metadata response from broker", correlationId);
            // assert that endpoint matches with mapping
            final BrokerAddress resolvedBrokerAddress = (BrokerAddress) kafkaConnectionContextInternal.getInternalAttribute("ATTR_INTERNAL_KAFKA_RESOLVED_BROKER_ADDRESS");
            // The resolver is asked again with the client connection's indicated server name and
            // local port, plus the address resolved earlier.
            final BrokerAddress expectedBrokerAddress = brokerResolver.getBroker(
                kafkaConnectionContextInternal.netSocket().indicatedServerName(),
                kafkaConnectionContextInternal.netSocket().localAddress().port(),
                resolvedBrokerAddress
            );
            // On a mismatch both sockets are closed and the step fails with the expected address,
            // so authenticate ends in error.
            if (
                !resolvedBrokerAddress.equals(expectedBrokerAddress)
            ) {
                closeNow();
                return Completable.error(new KafkaBrokerMismatchException(expectedBrokerAddress));
            }
        }
        return Completable.complete();
    }
}
