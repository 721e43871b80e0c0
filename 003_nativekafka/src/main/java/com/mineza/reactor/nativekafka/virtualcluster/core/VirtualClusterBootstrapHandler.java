/*
 * Serves every request on one bootstrap connection in arrival order, running each through the
 * connection's policy chain before dispatching on its API key. ApiVersions, Metadata,
 * DescribeCluster, FindCoordinator and InitProducerId are answered through the endpoint's caches,
 * routers or a per-request multi-cluster InitProducerId handler. Any other key ends in an
 * UNSUPPORTED_VERSION failure. KafkaException failures are handed to the connection's error
 * handler, while any other error ends the connection's request stream. The connection context
 * given to the constructor supplies the policy chains, the error handler and the per-connection
 * sender.
 */
package com.mineza.reactor.nativekafka.virtualcluster.core;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.interruption.KafkaException;
import com.mineza.reactor.nativekafka.interruption.KafkaInterruptionFailureException;
import com.mineza.reactor.nativekafka.policy.KafkaApiReactorPolicyChains;
import com.mineza.reactor.nativekafka.policy.KafkaRequestErrorHandler;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterInitProducerIdHandler;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendRequestForwarder;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Minimal bootstrap serving for a Virtual Cluster endpoint. Answers the API
 * bootstrap surface only: ApiVersions, Metadata, DescribeCluster, InitProducerId,
 * FindCoordinator. Every other request fails with {@link Errors#UNSUPPORTED_VERSION}.
 * Every request still runs the registered policy chain and the error handler.
 */
class VirtualClusterBootstrapHandler {

  private static final Logger log = NodeLoggerFactory.getLogger(VirtualClusterBootstrapHandler.class);

  /** Timeout for each upstream InitProducerId round-trip. */
  private static final Duration MAX_SERVE_WAIT = Duration.ofSeconds(30);

  private final VirtualClusterManagedEndpoint virtualClusterEndpoint;
  private final ApiVersionsCacheService apiVersionsCacheService;
  /**
   * The connection this handler serves. It is used in place of execCtx.connectionContext() for
   * every routed call and attribute lookup.
   */
  private final KafkaConnectionContextInternal ctx;

  VirtualClusterBootstrapHandler(
    final VirtualClusterManagedEndpoint virtualClusterEndpoint,
    final ApiVersionsCacheService apiVersionsCacheService,
    final KafkaConnectionContextInternal ctx
  ) {
    this.virtualClusterEndpoint = virtualClusterEndpoint;
    this.apiVersionsCacheService = apiVersionsCacheService;
    this.ctx = ctx;
  }

  /**
   * The policy chains and error handler are looked up once, when handle is called, so both
   * attributes must already be set on ctx by then. Later changes to those attributes are not seen.
   */
  Completable handle(final KafkaServerSocket kafkaServerSocket) {
    KafkaApiReactorPolicyChains policyChains = (KafkaApiReactorPolicyChains) ctx.getInternalAttribute(
      "ATTR_KAFKA_POLICY_CHAINS"
    );
    KafkaRequestErrorHandler kafkaRequestErrorHandler = (KafkaRequestErrorHandler) ctx.getInternalAttribute(
      "ATTR_KAFKA_REQUEST_ERROR_HANDLER"
    );

    // concatMapCompletable waits for each request's Completable to finish before taking the next
    // request, so requests are served strictly one at a time and in order.
    return kafkaServerSocket
      .toFlowable()
      .concatMapCompletable(execCtx -> {
        // Each context the policy chain emits is served in turn. Errors from the chain or from
        // serve that are KafkaException instances are passed to the error handler. Any other error
        // propagates, which terminates the outer concatMap and therefore the whole connection
        // stream.
        return policyChains
          .executeRequest(execCtx)
          .concatMapCompletable(finalExecCtx -> {
            // The per-request span is ended here only on failure, with the error attached. The
            // success path does not end it in this method.
            return this.serve(finalExecCtx, kafkaServerSocket).doOnError(error ->
              policyChains.endPerRequestSpan(finalExecCtx, error)
            );
          })
          .onErrorResumeNext(error ->
            error instanceof KafkaException
              ? kafkaRequestErrorHandler.handle(kafkaServerSocket, error)
              : Completable.error(error)
          );
      });
  }

  private Completable serve(final KafkaExecutionContextInternal execCtx, final KafkaServerSocket kafkaServerSocket) {
    // Deferring means the header is decoded when the Completable is subscribed. An exception
    // thrown while decoding it becomes a Completable error, so it reaches the doOnError and
    // onErrorResumeNext handlers above.
    return Completable.defer(() -> {
      final KafkaFrame requestFrame = execCtx.request().frame();
      final RequestHeader requestHeader = requestFrame.requestHeader();
      final ApiKeys apiKey = requestHeader.apiKey();
      execCtx.withLogger(log).debug("Virtual cluster bootstrap received {} request", apiKey);

      if (apiKey == ApiKeys.API_VERSIONS) {
        // Waits on the ApiVersions cache for this endpoint and connection if needed. The reply is
        // written with the request header so it answers the right request.
        return apiVersionsCacheService
          .getOrWaitApiVersions(virtualClusterEndpoint, ctx)
          .flatMapCompletable(versions ->
            RouterFrames.writeResponse(execCtx, kafkaServerSocket, requestHeader, versions.data())
          );
      }
      if (apiKey == ApiKeys.METADATA) {
        return virtualClusterEndpoint
          .metadataServing()
          .serveCachedMetadata(
            execCtx,
            ctx,
            requestFrame,
            kafkaServerSocket,
            virtualClusterEndpoint.gatewayManagedSender(ctx)
          );
      }
      if (apiKey == ApiKeys.DESCRIBE_CLUSTER) {
        return virtualClusterEndpoint
          .metadataServing()
          .serveCachedDescribeCluster(execCtx, ctx, requestFrame, kafkaServerSocket);
      }
      if (apiKey == ApiKeys.INIT_PRODUCER_ID) {
        return handleInitProducerId(execCtx, kafkaServerSocket, requestFrame);
      }
      if (apiKey == ApiKeys.FIND_COORDINATOR) {
        return virtualClusterEndpoint
          .findCoordinatorRouter()
          .handle(
            execCtx,
            ctx,
            kafkaServerSocket,
            requestFrame,
            virtualClusterEndpoint.gatewayManagedSender(ctx)
          );
      }
      // Bootstrap surface only: unsupported APIs fail fast.
      execCtx.withLogger(log).warn("Unsupported request {} at virtual cluster bootstrap", apiKey);
      // Returned as an error, not thrown, so it takes the same path as any other
      // KafkaException-typed failure, if the exception is one.
      return Completable.error(new KafkaInterruptionFailureException(Errors.UNSUPPORTED_VERSION, execCtx));
    });
  }

  private Completable handleInitProducerId(
    final KafkaExecutionContextInternal execCtx,
    final KafkaServerSocket kafkaServerSocket,
    final KafkaFrame requestFrame
  ) {
    // A new handler is built for each InitProducerId request. Any state that outlives the request
    // lives in the endpoint's producer-id session store, which the handler is given.
    MultiClusterInitProducerIdHandler initPidHandler = new MultiClusterInitProducerIdHandler(
      virtualClusterEndpoint.producerIdSessionStore()
    );
    // Forwards a frame to the cluster at clusterIdx through that cluster's endpoint, and each
    // round-trip is bounded by MAX_SERVE_WAIT (30 seconds).
    MultiClusterInitProducerIdHandler.ClusterRequestSender sender = (clusterIdx, frame) ->
      BackendRequestForwarder.forward(
        virtualClusterEndpoint.vertx(),
        virtualClusterEndpoint.configuration(),
        virtualClusterEndpoint.getClusterEndpoint(clusterIdx),
        frame,
        MAX_SERVE_WAIT
      );

    // The handler gets the cluster count and apiId so it can choose among clusters. The frame it
    // produces is written back using the original request header for correlation.
    return initPidHandler
      .handle(
        ctx,
        virtualClusterEndpoint.clusterCount(),
        virtualClusterEndpoint.apiId(),
        requestFrame,
        sender
      )
      .flatMapCompletable(resultFrame ->
        RouterFrames.writeFrameViaCorrelation(execCtx, kafkaServerSocket, requestFrame.requestHeader(), resultFrame)
      );
  }
}
