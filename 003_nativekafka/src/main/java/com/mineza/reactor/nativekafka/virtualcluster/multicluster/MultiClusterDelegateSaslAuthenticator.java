/*
 * Bridges one client connection to several Kafka clusters by opening one broker socket per target
 * endpoint, replaying the client's SASL handshake and authenticate frames to every socket, and
 * answering the client only when all brokers agree. authenticateAndServe first waits for every
 * connection in connectAll, then reads client frames one at a time: frames go through
 * fanOutAndCollect until the introspector reports the final SASL exchange, and through
 * servePostAuth afterwards. The mutable fields carry state from the handshake frame to the later
 * authenticate frame and to the post-auth phase. The broker connections stay open for post-auth
 * routing and are closed when the client frame stream ends.
 */
package com.mineza.reactor.nativekafka.virtualcluster.multicluster;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslCredentials;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslKafkaClientAuthenticator.SaslMechanism;
import com.mineza.reactor.nativekafka.client.authentication.SaslIntrospector;
import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
import com.mineza.reactor.nativekafka.context.DefaultKafkaResponse;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.interruption.KafkaException;
import com.mineza.reactor.nativekafka.interruption.KafkaInterruptionFailureException;
import com.mineza.reactor.nativekafka.policy.KafkaApiReactorPolicyChains;
import com.mineza.reactor.nativekafka.policy.KafkaRequestErrorHandler;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.NetClientUtils;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.core.VirtualClusterManagedEndpoint;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.api.configuration.Configuration;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetClient;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.sasl.SaslException;

import lombok.CustomLog;

import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.message.SaslHandshakeResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.requests.SaslHandshakeResponse;
import org.slf4j.Logger;

/**
 * Handles client SASL authentication at a multi-cluster delegate endpoint.
 *
 * <p>
 * Connects to all brokers (one per cluster group) upfront, then authenticates
 * once and drives every connected broker through the SASL exchange in
 * parallel. After authentication completes, PLAIN credentials are captured
 * in the connection context.
 */
@CustomLog
public class MultiClusterDelegateSaslAuthenticator {

    /**
     * Bounds each broker connect attempt separately; the attempts run in parallel, so a slow
     * cluster delays the whole setup by at most this many seconds before the zip fails.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 10;

    private final KafkaServerSocket kafkaServerSocket;
    private final List<ManagedEndpoint> targetEndpoints;
    private final Vertx vertx;
    private final Configuration configuration;
    private final MetadataCacheService metadataCacheService;
    private final KafkaConnectionContextInternal ctx;
    /**
     * Set by a SASL_HANDSHAKE frame and used by later SASL_AUTHENTICATE frames, so the handshake
     * must come first on the client stream.
     */
    private SaslIntrospector saslIntrospector;
    /**
     * Once true, every later client frame takes the post-authentication path instead of being
     * fanned out to the brokers.
     */
    private boolean lastSaslExchange;
    /**
     * The raw mechanism name from the client's handshake; captureReplayableCredentials compares it
     * against "PLAIN".
     */
    private String saslMechanism;
    /**
     * The auth bytes of the most recent SASL_AUTHENTICATE request, kept so that PLAIN credentials
     * can be stored after all brokers accept them.
     */
    private byte[] lastAuthBytes;

    public MultiClusterDelegateSaslAuthenticator(
        KafkaServerSocket kafkaServerSocket,
        List<ManagedEndpoint> targetEndpoints,
        Vertx vertx,
        Configuration configuration,
        MetadataCacheService metadataCacheService,
        KafkaConnectionContextInternal ctx
    ) {
        // The constructor only stores its arguments; metadataCacheService may be null, and in that
        // case the metadata fan-out after authentication is skipped.
        this.kafkaServerSocket = kafkaServerSocket;
        this.targetEndpoints = targetEndpoints;
        this.vertx = vertx;
        this.configuration = configuration;
        this.metadataCacheService = metadataCacheService;
        this.ctx = ctx;
    }

    /**
     * Connect to all brokers, fan out SASL handshake, then serve authenticated frames.
     */
    public Completable authenticateAndServe(
        ApiVersionsCacheService apiVersionsCacheService,
        VirtualClusterManagedEndpoint virtualClusterEndpoint
    ) {
        // The client stream is not read until every broker connection exists, because each SASL
        // frame must reach all clusters.
        return connectAll().flatMapCompletable(connections ->
            kafkaServerSocket
                .frameFlow()
                .concatMapCompletable(clientFrame -> {
                    // Checked again for each frame, so the frame that completes authentication
                    // still goes through the fan-out and only the frames after it reach
                    // servePostAuth.
                    if (!lastSaslExchange) {
                        return fanOutAndCollect(connections, clientFrame);
                    }
                    // Post-authentication: delegate to the virtual cluster reactor framework
                    return servePostAuth(clientFrame, apiVersionsCacheService, virtualClusterEndpoint, connections);
                }, 1)
                .doOnSubscribe(d -> {})
                .doFinally(() -> closeAll(connections))
        );
    }

    /**
     * Connects to every target endpoint in parallel and emits the connections in endpoint order,
     * or fails if any single attempt fails or times out.
     */
    private Single<List<BrokerConnection>> connectAll() {
        return Single.defer(() -> {
            List<Single<BrokerConnection>> connectSingles = new ArrayList<>();
            // Tracks sockets that already connected so they can be closed if a sibling attempt
            // fails or the whole Single is disposed; zip alone would not hand them back.
            List<BrokerConnection> established = Collections.synchronizedList(new ArrayList<>());

            // The loop index becomes the connection's clusterIndex; with three endpoints the
            // connections get indexes 0, 1 and 2, which the routers later use to choose a socket.
            for (int i = 0; i < targetEndpoints.size(); i++) {
                int idx = i;
                ManagedEndpoint targetEndpoint = targetEndpoints.get(i);
                BrokerAddress broker = targetEndpoint.nextBootstrapBroker();
                NetClient client = NetClientUtils.createNetClient(vertx, configuration, targetEndpoint);
                // Marks whether this attempt has already succeeded or failed, so that disposal
                // only closes the client of an attempt that is still pending.
                AtomicBoolean settled = new AtomicBoolean();

                connectSingles.add(
                    client
                        .rxConnect(broker.port(), broker.host())
                        .timeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .map(socket -> {
                            NetSocketInternal nsi = (NetSocketInternal) socket.getDelegate();
                            // Installs the Kafka frame codec on the socket's Netty pipeline before
                            // the flowable below reads from it, so each emitted buffer is one
                            // whole Kafka frame.
                            KafkaCodecApplier.applyForClient(nsi.channelHandlerContext().pipeline());
                            // publish holds decoded frames while no subscriber is attached, so a
                            // reply that arrives before its subscription is kept for the next
                            // subscriber. autoConnect keeps the socket subscription open between
                            // requests.
                            Flowable<KafkaFrameImpl> shared = socket
                                .toFlowable()
                                .map(buffer -> new KafkaFrameImpl(buffer))
                                .publish()
                                .autoConnect();
                            ctx.withLogger(log).debug("Connected to cluster {} broker {}:{}", idx, broker.host(), broker.port());
                            return new BrokerConnection(socket, shared, client, idx);
                        })
                        .doOnSuccess(conn -> {
                            established.add(conn);
                            settled.set(true);
                        })
                        .doOnError(err -> {
                            settled.set(true);
                            ctx
                                .withLogger(log)
                                .warn("Failed to connect to cluster {} broker {}:{}: {}", idx, broker.host(), broker.port(), err.getMessage());
                            // A failed attempt closes its own client here, because it never
                            // reaches the established list that the outer handlers close.
                            client.close();
                        })
                        .doOnDispose(() -> {
                            // After success the client belongs to the established list and is
                            // closed by the outer handlers, so it must not be closed here as well.
                            if (settled.compareAndSet(false, true)) {
                                client.close();
                            }
                        })
                );
            }

            // Zip fails on the first error and disposes the other pending attempts, which closes
            // their clients through the doOnDispose above.
            return Single
                .zip(connectSingles, objects -> {
                    List<BrokerConnection> conns = new ArrayList<>();
                    for (Object o : objects) {
                        conns.add((BrokerConnection) o);
                    }
                    return conns;
                })
                .doOnSuccess(connected -> drainEstablished(established))
                .doOnError(err -> closeAll(drainEstablished(established)))
                .doOnDispose(() -> closeAll(drainEstablished(established)));
        });
    }

    /**
     * Copies and clears the list under its own lock, so a connection that completes at the same
     * time goes either into this copy or stays for a later drain, but not into both.
     */
    private static List<BrokerConnection> drainEstablished(List<BrokerConnection> established) {
        synchronized (established) {
            List<BrokerConnection> drained = new ArrayList<>(established);
            established.clear();
            return drained;
        }
    }

    /**
     * Fan out a client SASL frame to all brokers and collect/validate responses.
     */
    private Completable fanOutAndCollect(List<BrokerConnection> connections, KafkaFrameImpl clientFrame) {
        // The request header is read once and reused below to decode each broker's response body.
        var header = clientFrame.requestHeader();
        var apiKey = header.apiKey();

        // Initialize SASL introspector from client's handshake
        if (apiKey == ApiKeys.SASL_HANDSHAKE) {
            var saslHandshakeRequest = (SaslHandshakeRequest) clientFrame.requestBody();
            // Resolves the client's mechanism name to a known single-round mechanism; an empty
            // result means it has no introspector.
            var mechanism = SaslMechanism.byName(saslHandshakeRequest.data().mechanism());
            // Only the mechanisms of one round have an introspector. A mechanism of several rounds
            // is refused, as its brokers would each answer the client differently.
            if (mechanism.isEmpty()) {
                var refusal = new SaslHandshakeResponse(new SaslHandshakeResponseData().setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code()));
                // The refusal is written to the client before the error, so the client receives an
                // UNSUPPORTED_SASL_MECHANISM reply before the stream ends with the error.
                return downstreamWrite(new DefaultKafkaResponse(header, refusal).frame())
                    .andThen(Completable.error(new SaslException("Unsupported SASL mechanism " + saslHandshakeRequest.data().mechanism())));
            }
            this.saslIntrospector = mechanism.get().createIntrospector();
            this.saslMechanism = saslHandshakeRequest.data().mechanism();
            ctx.withLogger(log).debug("Fan-out SASL handshake with mechanism: {}", saslHandshakeRequest.data().mechanism());
        } else if (apiKey == ApiKeys.SASL_AUTHENTICATE) {
            var saslAuthRequest = (SaslAuthenticateRequest) clientFrame.requestBody();
            // Recorded before the brokers answer; the bytes are only stored as credentials after
            // every broker has accepted them.
            this.lastAuthBytes = saslAuthRequest.data().authBytes();
            try {
                // The introspector decides from the client bytes whether this is the last
                // exchange; with a single-round mechanism such as PLAIN, the first authenticate
                // request returns true.
                this.lastSaslExchange = saslIntrospector.handleRequest(saslAuthRequest.data().authBytes());
            } catch (SaslException e) {
                return Completable.error(e);
            }
        }

        // Fan out the same frame to ALL broker connections
        Completable fanOutWrite = Completable.merge(connections.stream().map(conn -> conn.write(clientFrame)).toList());

        // Collect responses from ALL brokers
        Single<List<KafkaFrameImpl>> allResponses = Single.zip(
            connections.stream().map(BrokerConnection::nextFrame).toList(),
            results -> {
                List<KafkaFrameImpl> frames = new ArrayList<>();
                for (Object o : results) {
                    frames.add((KafkaFrameImpl) o);
                }
                return frames;
            }
        );

        // The reads are subscribed only after all writes complete, and the published socket stream
        // keeps any reply that arrives in between.
        return fanOutWrite
            .andThen(allResponses)
            .flatMapCompletable(responses -> {
                if (apiKey == ApiKeys.SASL_AUTHENTICATE) {
                    // Validate ALL broker responses succeeded
                    for (int i = 0; i < responses.size(); i++) {
                        KafkaFrameImpl response = responses.get(i);
                        var saslAuthResp = (SaslAuthenticateResponse) response.responseBody(header);
                        if (saslAuthResp.error() != Errors.NONE) {
                            ctx
                                .withLogger(log)
                                .error("Cluster {} rejected SASL authentication: {}", connections.get(i).clusterIndex, saslAuthResp.errorMessage());
                            return downstreamWrite(response)
                                .andThen(
                                    Completable.error(
                                        new SaslException(
                                            "Cluster " + connections.get(i).clusterIndex + " rejected authentication: " + saslAuthResp.errorMessage()
                                        )
                                    )
                                );
                        }
                    }

                    // All clusters authenticated successfully
                    SaslAuthenticateResponse saslAuthResp = (SaslAuthenticateResponse) responses.getFirst().responseBody(header);
                    saslIntrospector.handleResponse(saslAuthResp);
                    // Stores credentials only after every cluster accepted them.
                    captureReplayableCredentials();

                    // Optionally fetch metadata from all clusters for multi-cluster cache
                    return maybeFetchMetadata(connections).andThen(downstreamWrite(responses.getFirst()));
                }

                // For all other frames before authentication completes: relay first response
                return downstreamWrite(responses.getFirst());
            });
    }

    /**
     * After authentication: delegate to the virtual cluster reactor framework
     * by executing the policy chains.
     */
    private Completable servePostAuth(
        KafkaFrameImpl clientFrame,
        ApiVersionsCacheService apiVersionsCacheService,
        VirtualClusterManagedEndpoint virtualClusterEndpoint,
        List<BrokerConnection> connections
    ) {
        // Execute the policy chain, then handle the request for the virtual cluster
        KafkaApiReactorPolicyChains policyChains = ctx.getInternalAttribute("ATTR_KAFKA_POLICY_CHAINS");
        KafkaRequestErrorHandler errorHandler = ctx.getInternalAttribute("ATTR_KAFKA_REQUEST_ERROR_HANDLER");

        // A fresh execution context is built for each client frame, and the chain's result context
        // is passed on to the request handler.
        return policyChains
            .executeRequest(kafkaServerSocket.newExecutionContext(clientFrame))
            .flatMapCompletable(execCtx ->
                handlePostAuth(execCtx, clientFrame, apiVersionsCacheService, virtualClusterEndpoint, connections).doOnError(err ->
                    policyChains.endPerRequestSpan(execCtx, err)
                )
            )
            .onErrorResumeNext(err -> {
                // Kafka exceptions become an error reply through the error handler and the frame
                // stream continues; any other error fails the whole client stream and closes the
                // broker connections.
                if (err instanceof KafkaException) {
                    return errorHandler.handle(kafkaServerSocket, err);
                }
                return Completable.error(err);
            });
    }

    private Completable handlePostAuth(
        KafkaExecutionContextInternal execCtx,
        KafkaFrameImpl clientFrame,
        ApiVersionsCacheService apiVersionsCacheService,
        VirtualClusterManagedEndpoint virtualClusterEndpoint,
        List<BrokerConnection> connections
    ) {
        // Post-auth requests are dispatched by API key; only API_VERSIONS, METADATA,
        // INIT_PRODUCER_ID and FIND_COORDINATOR are handled here.
        var requestHeader = clientFrame.requestHeader();
        var apiKey = requestHeader.apiKey();

        ctx.withLogger(log).debug("Virtual cluster delegate bootstrap received post-auth {} request", apiKey);

        if (apiKey == ApiKeys.API_VERSIONS) {
            // API_VERSIONS is answered from the shared cache for the virtual cluster, not by any
            // of this connection's brokers.
            return apiVersionsCacheService
                .getOrWaitApiVersions(virtualClusterEndpoint, ctx)
                .flatMapCompletable(versions -> writeResponse(execCtx, requestHeader, versions));
        }

        if (apiKey == ApiKeys.METADATA) {
            // METADATA is answered from cached virtual-cluster metadata through the
            // gateway-managed sender, so these authenticated sockets are not used for it.
            return virtualClusterEndpoint
                .metadataServing()
                .serveCachedMetadata(execCtx, ctx, clientFrame, kafkaServerSocket, virtualClusterEndpoint.gatewayManagedSender(ctx));
        }

        if (apiKey == ApiKeys.INIT_PRODUCER_ID) {
            return handleInitProducerId(execCtx, clientFrame, virtualClusterEndpoint, connections);
        }

        if (apiKey == ApiKeys.FIND_COORDINATOR) {
            // Forward through multi-cluster FIND_COORDINATOR router
            var sender = (ClusterRequestSender) (clusterIdx, toCluster) -> {
                BrokerConnection broker = findConnectionByClusterIndex(connections, clusterIdx);
                if (broker == null) {
                    return Single.error(new IllegalStateException("No authenticated broker connection for cluster " + clusterIdx));
                }
                // Read before the write, from the frame actually sent to the cluster, which the
                // router may have built with its own correlation id.
                int cid = toCluster.requestCorrelationId();
                return broker
                    .write(toCluster)
                    .andThen(
                        broker
                            .frames()
                            .filter(f -> f.responseCorrelationId() == cid)
                            .firstOrError()
                            .<KafkaFrame>map(f -> f)
                    );
            };
            return virtualClusterEndpoint.findCoordinatorRouter().handle(execCtx, ctx, kafkaServerSocket, clientFrame, sender);
        }

        // Any other API key gets an UNSUPPORTED_VERSION interruption for the request.
        ctx.withLogger(log).warn("Unsupported request {} at virtual cluster delegate bootstrap", apiKey);
        return Completable.error(
            new KafkaInterruptionFailureException(Errors.UNSUPPORTED_VERSION, execCtx)
        );
    }

    /**
     * Handle INIT_PRODUCER_ID via the multi-cluster producer ID router.
     */
    private Completable handleInitProducerId(
        KafkaExecutionContextInternal execCtx,
        KafkaFrame clientFrame,
        VirtualClusterManagedEndpoint virtualClusterEndpoint,
        List<BrokerConnection> connections
    ) {
        // A new router is built for each request; state shared across requests lives in the
        // endpoint's producer-id session store that is passed in.
        var router = new MultiClusterInitProducerIdHandler(virtualClusterEndpoint.producerIdSessionStore());
        // Taken from the client's frame, so this sender matches broker replies by the client's
        // correlation id, not by that of the frame the router passes in.
        int requestCorrelationId = clientFrame.requestCorrelationId();

        var sender = (MultiClusterInitProducerIdHandler.ClusterRequestSender) (clusterIndex, frame) -> {
            BrokerConnection broker = findConnectionByClusterIndex(connections, clusterIndex);
            if (broker == null) {
                return Single.error(new IllegalStateException("No authenticated broker connection for cluster " + clusterIndex));
            }
            return broker
                .write(frame)
                .andThen(
                    broker
                        .frames()
                        .filter(f -> f.responseCorrelationId() == requestCorrelationId)
                        .firstOrError()
                        .<KafkaFrame>map(f -> f)
                );
        };

        // The router receives the cluster count and API id of the virtual cluster, and its single
        // combined response is written back under the client's request header.
        return router
            .handle(ctx, virtualClusterEndpoint.clusterCount(), virtualClusterEndpoint.apiId(), clientFrame, sender)
            .flatMapCompletable(response ->
                RouterFrames.writeFrameViaCorrelation(execCtx, kafkaServerSocket, clientFrame.requestHeader(), response)
            );
    }

    private Completable writeResponse(KafkaExecutionContextInternal execCtx, RequestHeader requestHeader, AbstractResponse response) {
        // The response header reuses the client's correlation id, and its header version comes
        // from the API key and request version; for example, API_VERSIONS always uses header
        // version 0 so older clients can parse it.
        var header = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );

        // Header and body are serialized together at the client's request version, so the client
        // receives a response encoded at the version it asked for.
        KafkaFrame responseFrame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), response.data(), requestHeader.apiVersion()))
        );

        return RouterFrames.writeFrameViaCorrelation(execCtx, kafkaServerSocket, requestHeader, responseFrame);
    }

    private Completable maybeFetchMetadata(List<BrokerConnection> connections) {
        // A null cache service makes this a no-op, so authentication still succeeds without a
        // multi-cluster metadata cache.
        if (metadataCacheService == null) {
            return Completable.complete();
        }

        // Fetch metadata from all clusters in parallel
        Single<List<MetadataResponse>> allMetadata = Single.zip(
            connections
                .stream()
                .map(conn ->
                    metadataCacheService
                        .metadataRequestFrame(conn.clusterIndex)
                        .flatMap(frame -> {
                            var header = frame.requestHeader();
                            // Each connection gets its own request frame; the reply is decoded
                            // with that frame's header, so the body matches the version that was
                            // requested.
                            return conn.write(frame).andThen(conn.nextFrame()).map(response -> (MetadataResponse) response.responseBody(header));
                        })
                )
                .toList(),
            results -> {
                List<MetadataResponse> responses = new ArrayList<>();
                for (Object o : results) {
                    responses.add((MetadataResponse) o);
                }
                return responses;
            }
        );

        return allMetadata
            .doOnSuccess(responses -> {
                // Merging runs only once every cluster has answered; a single failed or
                // undecodable reply fails the zip and nothing is cached.
                metadataCacheService.mergeAndCache(responses);
                ctx.withLogger(log).info("Virtual cluster metadata fetched via fan-out SASL from {} clusters", responses.size());
            })
            .ignoreElement();
    }

    private void captureReplayableCredentials() {
        // Only PLAIN bytes are stored for reuse; for any other mechanism, or if no authenticate
        // request was seen, nothing is stored.
        if (!"PLAIN".equals(saslMechanism) || lastAuthBytes == null) {
            return;
        }

        ctx.setInternalAttribute(
            "ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS",
            new DelegateSaslCredentials(saslMechanism, lastAuthBytes)
        );
    }

    private Completable downstreamWrite(KafkaFrame frame) {
        // Deferred so the write starts only when subscribed, which keeps its order within the
        // andThen chains that call it.
        return Completable.defer(() -> kafkaServerSocket.delegate().rxWrite(BufferInternal.buffer(frame.all())));
    }

    private void closeAll(List<BrokerConnection> connections) {
        for (BrokerConnection conn : connections) {
            // Each close runs in its own try, so one failing close does not stop the others from
            // being closed.
            try {
                conn.client.close();
            } catch (Exception e) {
                ctx.withLogger(log).debug("Error closing connection to cluster {}: {}", conn.clusterIndex, e.getMessage());
            }
        }
    }

    /**
     * Linear scan by cluster index; a null result means that cluster has no connection here, and
     * both senders turn it into an IllegalStateException.
     */
    private static BrokerConnection findConnectionByClusterIndex(List<BrokerConnection> connections, int clusterIndex) {
        for (BrokerConnection conn : connections) {
            if (conn.clusterIndex == clusterIndex) {
                return conn;
            }
        }
        return null;
    }

    /**
     * An authenticated connection to one broker in one cluster group.
     */
    record BrokerConnection(NetSocket socket, Flowable<KafkaFrameImpl> frames, NetClient client, int clusterIndex) {
        /**
         * Deferred so that building the Completable does not send anything; the bytes go out only
         * when the chain subscribes.
         */
        Completable write(KafkaFrame frame) {
            return Completable.defer(() -> socket.rxWrite(BufferInternal.buffer(frame.all())));
        }

        Single<KafkaFrameImpl> nextFrame() {
            // Takes the first frame emitted after subscription from the shared stream, so callers
            // must keep at most one request in flight on each connection.
            return frames.firstOrError();
        }
    }

}
