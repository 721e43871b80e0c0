package com.mineza.reactor.nativekafka.virtualcluster.multicluster;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSession;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.message.InitProducerIdRequestData;
import org.apache.kafka.common.message.InitProducerIdResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.requests.InitProducerIdRequest;
import org.apache.kafka.common.requests.InitProducerIdResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * INIT_PRODUCER_ID handling for virtual topics spread over several backend clusters.
 *
 * <p>Idempotent produce needs a single {@code producerId} from the client's point of
 * view, while every backend cluster hands out its own. This handler:
 * <ol>
 *   <li>Sends an INIT_PRODUCER_ID to each of the {@code N} clusters in parallel.</li>
 *   <li>Retries each cluster on transient coordinator-not-ready errors
 *       ({@code COORDINATOR_LOAD_IN_PROGRESS}, {@code COORDINATOR_NOT_AVAILABLE},
 *       {@code NOT_COORDINATOR}).</li>
 *   <li>Mints a random {@code virtualPid} (gateway-generated; clusters never see it).</li>
 *   <li>Stores the {@code virtualPid → realPid per cluster} session in
 *       {@link ProducerIdSessionStore} before answering the client.</li>
 *   <li>Returns a single response to the client carrying the {@code virtualPid}.</li>
 * </ol>
 *
 * <p>If any cluster answers with an error (including a retriable error once the
 * retries are exhausted), the client gets that error and no session is stored.
 */
public class MultiClusterInitProducerIdHandler {

  private static final Logger log = NodeLoggerFactory.getLogger(MultiClusterInitProducerIdHandler.class);

  /** Coordinator-not-ready errors retried per cluster. */
  private static final Set<Errors> RETRIABLE_ERRORS = Set.of(
    Errors.COORDINATOR_LOAD_IN_PROGRESS,
    Errors.COORDINATOR_NOT_AVAILABLE,
    Errors.NOT_COORDINATOR
  );

  /**
   * Errors the transactional move re-init treats as retriable: {@link #RETRIABLE_ERRORS}
   * plus {@code CONCURRENT_TRANSACTIONS}.
   */
  private static final Set<Errors> MOVE_RETRIABLE_ERRORS;
  static {
    Set<Errors> set = new HashSet<>(RETRIABLE_ERRORS);
    set.add(Errors.CONCURRENT_TRANSACTIONS);
    // The set is copied into an immutable one so the shared constant cannot change after class
    // init.
    MOVE_RETRIABLE_ERRORS = Set.copyOf(set);
  }

  /** Default bound on retries per cluster for the non-move paths. */
  static final int DEFAULT_MAX_RETRIES = 3;

  /**
   * Total time the move re-init may keep retrying INIT_PRODUCER_ID. Kept 1.5s under
   * {@link VirtualClusterTimeouts#BACKEND_CALL} so the retry loop winds down before
   * the hard timeout of {@link #reinitOn} trips.
   */
  static final Duration MOVE_RETRY_WINDOW = VirtualClusterTimeouts.BACKEND_CALL.minusMillis(1500);

  private static final short FIND_COORDINATOR_VERSION = 3;

  private static final short INIT_PRODUCER_ID_VERSION = 1;

  private final ProducerIdSessionStore store;
  private final int maxRetries;
  private final Duration retryBackoff;
  private final Duration moveRetryWindow;

  public MultiClusterInitProducerIdHandler(ProducerIdSessionStore store) {
    this(store, DEFAULT_MAX_RETRIES, VirtualClusterTimeouts.RETRY_BACKOFF);
  }

  /** Overload with explicit retry count and backoff. */
  MultiClusterInitProducerIdHandler(ProducerIdSessionStore store, int maxRetries, Duration retryBackoff) {
    this(store, maxRetries, retryBackoff, MOVE_RETRY_WINDOW);
  }

  /** Overload with an explicit move retry window. */
  MultiClusterInitProducerIdHandler(
    ProducerIdSessionStore store,
    int maxRetries,
    Duration retryBackoff,
    Duration moveRetryWindow
  ) {
    this.store = store;
    this.maxRetries = maxRetries;
    this.retryBackoff = retryBackoff;
    this.moveRetryWindow = moveRetryWindow;
  }

  /**
   * Run the INIT_PRODUCER_ID fan-out for {@code clusterCount} clusters.
   *
   * @param ctx the client connection context (used for the debug log lines)
   * @param clusterCount how many backend clusters to fan out to
   * @param apiId the api id (key for the {@link ProducerIdSessionStore})
   * @param clientRequest the client's INIT_PRODUCER_ID request — re-sent verbatim to each cluster
   * @param sender forwards a serialised request to the backend cluster at a given index
   * @return a single success/failure response carrying the {@code virtualPid}
   */
  public Single<KafkaFrame> handle(
    KafkaConnectionContextInternal ctx,
    int clusterCount,
    String apiId,
    KafkaFrame clientRequest,
    ClusterRequestSender sender
  ) {
    final RequestHeader clientHeader = clientRequest.requestHeader();
    // The bytes are copied out once. Each cluster then gets its own frame over the same array, so
    // every send reads from its own buffer position.
    final byte[] requestBytes = ByteBufUtil.getBytes(clientRequest.all());

    List<Single<KafkaFrame>> fanouts = IntStream.range(0, clusterCount)
      .mapToObj(i ->
        sendWithRetry(ctx, i, KafkaFrame.createFromFrame(Unpooled.wrappedBuffer(requestBytes)), sender, clientHeader)
      )
      .toList();

    // Zip fails as a whole if any fan-out signals an error, such as a transport failure. Results
    // arrive in source order, so result i belongs to cluster i. With clusterCount 0, RxJava's zip
    // over an empty list signals NoSuchElementException.
    return Single
      .zip(fanouts, results -> assembleSession(ctx, clientHeader, results))
      .flatMap(assembly -> {
        // errorFrame is non-null exactly when no session was built, so the store is never written
        // on failure.
        if (assembly.isError()) {
          // A cluster failed — propagate the error to the client without persisting.
          return Single.just(assembly.errorFrame);
        }
        // If rxPut fails, its error ends the Single and the client gets no success frame.
        ProducerIdSession session = assembly.session;
        // Persist before returning the response to the client.
        return store
          .rxPut(apiId, session)
          .andThen(
            Single.fromCallable(() -> {
              ctx
                .withLogger(log)
                .debug(
                  "Allocated virtualPid={} for api={} across {} clusters",
                  session.virtualPid(),
                  apiId,
                  clusterCount
                );
              return buildResponseFrame(clientHeader, session.virtualPid(), session.virtualEpoch(), Errors.NONE);
            })
          );
      });
  }

  /**
   * Transactional INIT_PRODUCER_ID.
   *
   * <p>Unlike {@link #handle}, this sends a single INIT_PRODUCER_ID to
   * {@code provisionalCluster}, stores a session holding only that cluster's
   * {@link ProducerIdSession.ClusterPid} together with the client's transaction
   * timeout, and leaves the home cluster undecided.
   */
  public Single<KafkaFrame> handleTransactional(
    KafkaConnectionContextInternal ctx,
    int provisionalCluster,
    String apiId,
    KafkaFrame clientRequest,
    ClusterRequestSender sender
  ) {
    final RequestHeader clientHeader = clientRequest.requestHeader();
    // This assumes the client body is an InitProducerIdRequest. The client's transaction timeout
    // is kept for a later re-init on another cluster.
    final int transactionTimeoutMs = ((InitProducerIdRequest) clientRequest.requestBody())
      .data()
      .transactionTimeoutMs();
    final byte[] requestBytes = ByteBufUtil.getBytes(clientRequest.all());
    return sendWithRetry(
      ctx,
      provisionalCluster,
      KafkaFrame.createFromFrame(Unpooled.wrappedBuffer(requestBytes)),
      sender,
      clientHeader
    )
      .flatMap(frame -> {
        // Any error from the provisional cluster, even after retries, goes straight back to the
        // client, and nothing is stored.
        InitProducerIdResponse response = (InitProducerIdResponse) frame.responseBody(clientHeader);
        short code = response.data().errorCode();
        if (code != Errors.NONE.code()) {
          Errors error = Errors.forCode(code);
          ctx
            .withLogger(log)
            .debug(
              "Transactional INIT_PRODUCER_ID on cluster {} failed with {}",
              provisionalCluster,
              error
            );
          // An error response carries producer id -1 and epoch -1, like the fan-out path.
          return Single.just(buildResponseFrame(clientHeader, RecordBatch.NO_PRODUCER_ID, RecordBatch.NO_PRODUCER_EPOCH, error));
        }

        // Non-negative for the same reason, so it is never confused with the -1 error value.
        long virtualPid = ThreadLocalRandom.current().nextLong(0, Long.MAX_VALUE);
        // No home cluster yet (null).
        ProducerIdSession session = new ProducerIdSession(
          virtualPid,
          (short) 0,
          java.util.Map.of(
            provisionalCluster,
            new ProducerIdSession.ClusterPid(response.data().producerId(), response.data().producerEpoch())
          ),
          null,
          transactionTimeoutMs
        );
        return store
          .rxPut(apiId, session)
          .andThen(
            Single.fromCallable(() -> {
              ctx
                .withLogger(log)
                .debug(
                  "Allocated transactional virtualPid={} for api={} on cluster {} (home not yet decided)",
                  virtualPid,
                  apiId,
                  provisionalCluster
                );
              return buildResponseFrame(clientHeader, virtualPid, session.virtualEpoch(), Errors.NONE);
            })
          );
      });
  }

  /**
   * Re-run {@code FIND_COORDINATOR(TRANSACTION, transactionalId)} +
   * {@code INIT_PRODUCER_ID(tid, txnTimeout)} on the given target cluster,
   * rebind the session to the new cluster's producer id and store it.
   *
   * <p>Both gateway-internal sub-requests go straight through {@code sender.send}
   * to {@code targetCluster}. INIT_PRODUCER_ID is retried on
   * {@link #MOVE_RETRIABLE_ERRORS} as long as the next attempt still fits in the
   * move retry window; the whole phase is capped by
   * {@link VirtualClusterTimeouts#BACKEND_CALL}.
   *
   * <p>A non-retriable FIND_COORDINATOR error or a non-NONE INIT_PRODUCER_ID error
   * ends in {@link InitOnTargetFailed}.
   */
  public Single<ProducerIdSession> reinitOn(
    KafkaConnectionContextInternal ctx,
    int targetCluster,
    String apiId,
    ProducerIdSession session,
    String transactionalId,
    ClusterRequestSender sender
  ) {
    SubRequest coordinator = findTransactionCoordinatorRequest(transactionalId);
    // The timeout comes from the stored session, so the re-init asks for the same transaction
    // timeout the client gave at first init.
    SubRequest init = initProducerIdRequest(transactionalId, session.transactionTimeoutMsOrDefault());
    // Defer the chain so the retry deadline is computed at subscribe time.
    return Single
      .defer(() -> {
        final long retryDeadline = System.nanoTime() + moveRetryWindow.toNanos();
        // This check ignores the attempt number. It allows another try only if sleeping one
        // backoff still lands before the deadline. For example, with a 500 ms backoff, no retry
        // starts once fewer than 500 ms of the window remain.
        final IntPredicate withinWindow = attempt ->
          System.nanoTime() + retryBackoff.toNanos() < retryDeadline;
        return sender
          .send(targetCluster, coordinator.frame())
          .flatMap(frame -> {
            Errors coordErr = coordinatorError(frame, coordinator.header());
            // Retriable coordinator errors fall through to the INIT_PRODUCER_ID
            // retry loop; any other error fails the re-init.
            if (coordErr != Errors.NONE && !(coordErr.exception() instanceof RetriableException)) {
              return Single.error(new InitOnTargetFailed(targetCluster, coordErr));
            }
            // Retry INIT_PRODUCER_ID on MOVE_RETRIABLE_ERRORS while the retry window allows.
            return sendWithRetry(ctx, targetCluster, init.frame(), sender, init.header(), MOVE_RETRIABLE_ERRORS, withinWindow);
          })
          .flatMap(frame -> {
            // The response is parsed against the internal request's header, because it answers the
            // gateway's request, not the client's.
            InitProducerIdResponse response = (InitProducerIdResponse) frame.responseBody(init.header());
            short code = response.data().errorCode();
            if (code != Errors.NONE.code()) {
              Errors err = Errors.forCode(code);
              return Single.error(new InitOnTargetFailed(targetCluster, err));
            }
            ProducerIdSession rebound = session.reboundTo(
              targetCluster,
              new ProducerIdSession.ClusterPid(response.data().producerId(), response.data().producerEpoch())
            );
            // The rebound session replaces the stored one only after INIT_PRODUCER_ID succeeded,
            // so a failed move leaves the store untouched.
            return store
              .rxPut(apiId, rebound)
              .andThen(
                Single.fromCallable(() -> {
                  ctx
                    .withLogger(log)
                    .debug(
                      "Re-initialised transactional virtualPid={} for api={} on cluster {}, where its first topic lives",
                      rebound.virtualPid(),
                      apiId,
                      targetCluster
                    );
                  return rebound;
                })
              );
          });
      })
      // Hard cap so a wedged broker path collapses to a terminal error.
      .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /**
   * Build a gateway-internal FIND_COORDINATOR v3 request for the transaction
   * coordinator of {@code transactionalId}.
   */
  private static SubRequest findTransactionCoordinatorRequest(String transactionalId) {
    FindCoordinatorRequestData data = new FindCoordinatorRequestData()
      .setKeyType(FindCoordinatorRequest.CoordinatorType.TRANSACTION.id())
      .setKey(transactionalId);
    return gatewayInternalRequest(ApiKeys.FIND_COORDINATOR, FIND_COORDINATOR_VERSION, data);
  }

  private static Errors coordinatorError(KafkaFrame frame, RequestHeader header) {
    FindCoordinatorResponse response = (FindCoordinatorResponse) frame.responseBody(header);
    FindCoordinatorResponseData data = response.data();
    // The per-coordinator list is only filled by batched response versions. For a single-key
    // answer, the top-level errorCode carries the result. In the batched case, the first non-NONE
    // entry wins.
    if (data.coordinators() != null && !data.coordinators().isEmpty()) {
      return data
        .coordinators()
        .stream()
        .map(c -> Errors.forCode(c.errorCode()))
        .filter(e -> e != Errors.NONE)
        .findFirst()
        .orElse(Errors.NONE);
    }
    return Errors.forCode(data.errorCode());
  }

  private static SubRequest initProducerIdRequest(String transactionalId, int transactionTimeoutMs) {
    InitProducerIdRequestData data = new InitProducerIdRequestData()
      .setTransactionalId(transactionalId)
      .setTransactionTimeoutMs(transactionTimeoutMs)
      .setProducerId(RecordBatch.NO_PRODUCER_ID)
      .setProducerEpoch(RecordBatch.NO_PRODUCER_EPOCH);
    return gatewayInternalRequest(ApiKeys.INIT_PRODUCER_ID, INIT_PRODUCER_ID_VERSION, data);
  }

  /**
   * Wrap an {@link ApiMessage} in a fully-framed gateway-internal request, using
   * {@link KafkaRequestFactory#gatewayInternalCorrelationId()} and the client id
   * {@code "kafka_gateway"}.
   */
  private static SubRequest gatewayInternalRequest(ApiKeys apiKey, short version, ApiMessage data) {
    RequestHeader header = new RequestHeader(
      apiKey,
      version,
      "kafka_gateway",
      KafkaRequestFactory.gatewayInternalCorrelationId()
    );
    KafkaFrame frame = KafkaFrame.create(
      Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), data, version))
    );
    return new SubRequest(frame, header);
  }

  /** Pair returned by {@link #gatewayInternalRequest} so callers can parse the response against the same header. */
  private record SubRequest(KafkaFrame frame, RequestHeader header) {}

  /**
   * Thrown by {@link #reinitOn} when FIND_COORDINATOR(TRANSACTION) on the target
   * cluster answered with a non-retriable error, or INIT_PRODUCER_ID on the target
   * came back with a non-NONE error. Carries the broker error.
   */
  public static class InitOnTargetFailed extends RuntimeException {
    private final Errors error;

    public InitOnTargetFailed(int cluster, Errors error) {
      super("INIT_PRODUCER_ID on cluster " + cluster + " answered " + error);
      this.error = error;
    }

    public Errors error() {
      return error;
    }
  }

  /**
   * Send {@code request} to cluster {@code clusterIndex}, retrying on the
   * coordinator-not-ready errors up to {@link #maxRetries} times with a fixed
   * backoff.
   */
  private Single<KafkaFrame> sendWithRetry(
    KafkaConnectionContextInternal ctx,
    int clusterIndex,
    KafkaFrame request,
    ClusterRequestSender sender,
    RequestHeader clientHeader
  ) {
    // Attempt counting starts at 1 on the first retry, so maxRetries 3 allows 4 sends in total:
    // the first send and three retries.
    return sendWithRetry(ctx, clusterIndex, request, sender, clientHeader, RETRIABLE_ERRORS, attempt -> attempt <= maxRetries);
  }

  /**
   * Send {@code request} and re-try while:
   * <ul>
   *   <li>the broker returns one of {@code retriableErrors}, and</li>
   *   <li>{@code mayRetry.test(attempt)} allows another attempt
   *       ({@code attempt} is 1-indexed).</li>
   * </ul>
   * Once retries are exhausted, the last retriable response is returned as-is.
   */
  private Single<KafkaFrame> sendWithRetry(
    KafkaConnectionContextInternal ctx,
    int clusterIndex,
    KafkaFrame request,
    ClusterRequestSender sender,
    RequestHeader clientHeader,
    Set<Errors> retriableErrors,
    IntPredicate mayRetry
  ) {
    // Cache the last-seen retriable frame so, when attempts are exhausted, the
    // caller still sees the broker's error instead of an opaque signal exception.
    AtomicReference<KafkaFrame> lastRetriable = new AtomicReference<>();
    // The counter lives for one sendWithRetry call and is shared by all of its resubscriptions.
    // mayRetry therefore sees 1, 2, 3 and so on.
    AtomicInteger attempts = new AtomicInteger(0);

    return Single
      .defer(() -> sender.send(clusterIndex, request))
      .flatMap(frame -> {
        // This parses the frame as an INIT_PRODUCER_ID response, so sendWithRetry is only usable
        // for that API.
        Errors error = errorOf(frame, clientHeader);
        if (retriableErrors.contains(error)) {
          lastRetriable.set(frame);
          // Raising an error is what lets retryWhen resubscribe. A non-retriable broker error is
          // passed on as a normal frame.
          return Single.error(new RetriableSignal(clusterIndex, error));
        }
        return Single.just(frame);
      })
      .retryWhen(errors ->
        errors.flatMap(err -> {
          if (err instanceof RetriableSignal signal) {
            int attempt = attempts.incrementAndGet();
            if (!mayRetry.test(attempt)) {
              // An error here stops the retries. onErrorResumeNext below turns it back into the
              // last broker response.
              return Flowable.<Long>error(err);
            }
            ctx
              .withLogger(log)
              .debug(
                "Cluster {} returned {} on INIT_PRODUCER_ID; retrying (attempt {})",
                signal.clusterIndex,
                signal.error,
                attempt
              );
            // The timer's single emission triggers a resubscription after the fixed backoff.
            return Flowable
              .<Long>timer(retryBackoff.toMillis(), TimeUnit.MILLISECONDS);
          }
          // Errors that are not retry signals, such as send failures, are never retried.
          return Flowable.<Long>error(err);
        })
      )
      .onErrorResumeNext(err -> {
        // On exhausted retries, surface the last retriable response as-is.
        if (err instanceof RetriableSignal signal && lastRetriable.get() != null) {
          ctx
            .withLogger(log)
            .debug(
              "Cluster {} INIT_PRODUCER_ID retries exhausted; surfacing {} to client",
              signal.clusterIndex,
              signal.error
            );
          return Single.just(lastRetriable.get());
        }
        return Single.error(err);
      });
  }

  private static Errors errorOf(KafkaFrame frame, RequestHeader clientHeader) {
    InitProducerIdResponse response = (InitProducerIdResponse) frame.responseBody(clientHeader);
    return Errors.forCode(response.data().errorCode());
  }

  private Assembly assembleSession(KafkaConnectionContextInternal ctx, RequestHeader clientHeader, Object[] results) {
    Map<Integer, ProducerIdSession.ClusterPid> realByCluster = new HashMap<>();
    // The first failing cluster by index decides the error sent to the client. Later results are
    // not inspected, and no partial session is built.
    for (int i = 0; i < results.length; i++) {
      KafkaFrame frame = (KafkaFrame) results[i];
      InitProducerIdResponse response = (InitProducerIdResponse) frame.responseBody(clientHeader);
      short code = response.data().errorCode();
      if (code != Errors.NONE.code()) {
        Errors error = Errors.forCode(code);
        ctx
          .withLogger(log)
          .debug(
            "Cluster {} INIT_PRODUCER_ID failed with {}; propagating to client",
            i,
            error
          );
        return Assembly.error(buildResponseFrame(clientHeader, RecordBatch.NO_PRODUCER_ID, RecordBatch.NO_PRODUCER_EPOCH, error));
      }
      realByCluster.put(i, new ProducerIdSession.ClusterPid(response.data().producerId(), response.data().producerEpoch()));
    }

    // The bound keeps the id non-negative, so it never equals the -1 sent in error responses.
    long virtualPid = ThreadLocalRandom.current().nextLong(0, Long.MAX_VALUE);
    // The virtual epoch starts at 0. The map is copied into an immutable one before it goes into
    // the session.
    return Assembly.success(new ProducerIdSession(virtualPid, (short) 0, Map.copyOf(realByCluster)));
  }

  private static KafkaFrame buildResponseFrame(RequestHeader clientHeader, long producerId, short producerEpoch, Errors error) {
    InitProducerIdResponseData data = new InitProducerIdResponseData()
      .setProducerId(producerId)
      .setProducerEpoch(producerEpoch)
      .setErrorCode(error.code())
      .setThrottleTimeMs(0);
    InitProducerIdResponse response = new InitProducerIdResponse(data);
    // Wrap the body in a response header carrying the request's correlation id.
    org.apache.kafka.common.message.ResponseHeaderData respHeader = new org.apache.kafka.common.message.ResponseHeaderData()
      .setCorrelationId(clientHeader.correlationId());
    org.apache.kafka.common.requests.ResponseHeader responseHeader =
      new org.apache.kafka.common.requests.ResponseHeader(
        respHeader,
        clientHeader.apiKey().responseHeaderVersion(clientHeader.apiVersion())
      );
    return KafkaFrame.create(
      Unpooled.wrappedBuffer(
        RequestUtils.serialize(
          responseHeader.data(),
          responseHeader.headerVersion(),
          response.data(),
          clientHeader.apiVersion()
        )
      )
    );
  }

  /**
   * Carries the merged result of {@link #assembleSession}: either the new
   * session to persist, or an already-formed error response to send back to
   * the client.
   */
  private record Assembly(ProducerIdSession session, KafkaFrame errorFrame) {
    static Assembly success(ProducerIdSession session) {
      return new Assembly(session, null);
    }

    static Assembly error(KafkaFrame errorFrame) {
      return new Assembly(null, errorFrame);
    }

    boolean isError() {
      return errorFrame != null;
    }
  }

  /** Exception used as a retry signal for the retryWhen operator. */
  private static class RetriableSignal extends RuntimeException {

    final int clusterIndex;
    final Errors error;

    RetriableSignal(int clusterIndex, Errors error) {
      // The signal is used for control flow only, so it is created without a stack trace and
      // without suppression.
      super(null, null, false, false);
      this.clusterIndex = clusterIndex;
      this.error = error;
    }
  }

  /** Sends a request frame to the backend cluster at the given index. */
  @FunctionalInterface
  public interface ClusterRequestSender {
    Single<KafkaFrame> send(int clusterIndex, KafkaFrame request);
  }
}
