package com.mineza.reactor.nativekafka.virtualcluster.routing;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterInitProducerIdHandler;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSession;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.AddOffsetsToTxnRequestData;
import org.apache.kafka.common.message.AddOffsetsToTxnResponseData;
import org.apache.kafka.common.message.AddPartitionsToTxnRequestData;
import org.apache.kafka.common.message.AddPartitionsToTxnResponseData;
import org.apache.kafka.common.message.EndTxnRequestData;
import org.apache.kafka.common.message.EndTxnResponseData;
import org.apache.kafka.common.message.TxnOffsetCommitRequestData;
import org.apache.kafka.common.message.TxnOffsetCommitResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.requests.AddOffsetsToTxnRequest;
import org.apache.kafka.common.requests.AddOffsetsToTxnResponse;
import org.apache.kafka.common.requests.AddPartitionsToTxnRequest;
import org.apache.kafka.common.requests.AddPartitionsToTxnResponse;
import org.apache.kafka.common.requests.EndTxnRequest;
import org.apache.kafka.common.requests.EndTxnResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.TxnOffsetCommitRequest;
import org.apache.kafka.common.requests.TxnOffsetCommitResponse;
import org.slf4j.Logger;

/**
 * Forwards the transaction control requests — {@code AddPartitionsToTxn},
 * {@code AddOffsetsToTxn}, {@code TxnOffsetCommit} and {@code EndTxn} — to the backend cluster
 * carrying the transaction, rewriting the virtual producer id/epoch to the backend's real one.
 *
 * <p>The home cluster is taken from what the request names:
 * <ul>
 *   <li>{@code AddPartitionsToTxn}: the clusters owning the enrolled topics;</li>
 *   <li>{@code AddOffsetsToTxn} and {@code TxnOffsetCommit}: the coordinator cluster of the
 *       named consumer group, looked up through {@link GroupCoordinatorLookup};</li>
 *   <li>otherwise the session's pinned cluster, or the connection's cluster.</li>
 * </ul>
 *
 * <p>A request naming several clusters, or a cluster other than the one the session is pinned
 * to, is rejected with {@code INVALID_TXN_STATE}. A request without a known producer id session
 * is answered {@code PRODUCER_FENCED}.
 */
public class TxnRequestRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(TxnRequestRouter.class);

    private final ProducerIdSessionStore store;
    private final TopicClusterIndexService topicClusterIndex;
    private final GroupCoordinatorLookup groupCoordinator;
    private final MultiClusterInitProducerIdHandler initHandler;

    public TxnRequestRouter(
        ProducerIdSessionStore store,
        TopicClusterIndexService topicClusterIndex,
        GroupCoordinatorLookup groupCoordinator
    ) {
        this.store = store;
        this.topicClusterIndex = topicClusterIndex;
        this.groupCoordinator = groupCoordinator;
        // The init handler shares this router's store, so the session it re-initialises lands
        // where later lookups read it.
        this.initHandler = new MultiClusterInitProducerIdHandler(store);
    }

    /**
     * Routes one transaction control request: looks up the producer id session, resolves the
     * home cluster, pins the session to it when needed, then forwards the rewritten request and
     * writes the backend's answer back to the client.
     */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        int clusterIndex,
        String apiId,
        ClusterRequestSender sender
    ) {
        final RequestHeader header = request.requestHeader();
        final ApiKeys apiKey = header.apiKey();
        final short version = header.apiVersion();
        final long virtualPid = readVirtualPid(apiKey, request);

        // A request without a producer id skips the store, so it is fenced below. The Maybe is
        // turned into an Optional so an empty lookup still reaches flatMapCompletable and gets an
        // answer, because a Single cannot carry null.
        return (virtualPid == RecordBatch.NO_PRODUCER_ID ? Maybe.<ProducerIdSession>empty() : store.rxGet(apiId, virtualPid))
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMapCompletable(found -> {
                final ProducerIdSession session = found.orElse(null);
                if (session == null) {
                    // No producer id, or no session for it: fence the client.
                    execCtx
                        .withLogger(log)
                        .debug("No producer id session for api={} virtualPid={} on {}, fencing", apiId, virtualPid, apiKey);
                    // A fenced request is still answered with an error response shaped after the
                    // request, and the Completable completes normally.
                    return RouterFrames.writeResponse(execCtx, client, header, errorResponse(apiKey, request, Errors.PRODUCER_FENCED));
                }

                // The coordinator is resolved before the home for every request. Only
                // AddOffsetsToTxn and TxnOffsetCommit call the lookup; the others get an empty set
                // that resolveHome ignores.
                return coordinatorClusters(apiKey, request)
                    .flatMapCompletable(coordinator -> {
                        final Home home = resolveHome(apiId, session, apiKey, request, clusterIndex, coordinator);
                        if (home.rejected()) {
                            execCtx
                                .withLogger(log)
                                .warn(
                                    "Rejecting cross-cluster transaction on api={}: {} (home cluster {})",
                                    apiId,
                                    home.reason(),
                                    session.transactionHomeCluster()
                                );
                            return RouterFrames.writeResponse(
                                execCtx,
                                client,
                                header,
                                errorResponse(apiKey, request, Errors.INVALID_TXN_STATE)
                            );
                        }
                        // Unboxing Home.cluster() is only safe after the rejected() check, because
                        // a rejected Home carries a null cluster.
                        final int homeCluster = home.cluster();

                        return settle(execCtx, apiId, session, home, apiKey, request, sender)
                            .flatMapCompletable(settled -> {
                                // settled may be a different session than the one loaded, either
                                // pinned or re-initialised on the home cluster. The real pid
                                // therefore has to be read from it, not from session.
                                final ProducerIdSession.ClusterPid real = settled.realByCluster().get(homeCluster);
                                if (real == null) {
                                    // The session holds no real pid on the home cluster.
                                    execCtx
                                        .withLogger(log)
                                        .debug(
                                            "Producer id session for api={} virtualPid={} holds no pid on cluster={}, fencing",
                                            apiId,
                                            virtualPid,
                                            homeCluster
                                        );
                                    // This happens when the session is pinned, or was guessed onto
                                    // a cluster where it never obtained a pid.
                                    return RouterFrames.writeResponse(
                                        execCtx,
                                        client,
                                        header,
                                        errorResponse(apiKey, request, Errors.PRODUCER_FENCED)
                                    );
                                }

                                final SubRequest sub = rewrite(apiKey, version, request, real.realPid(), real.realEpoch());
                                return sender
                                    .send(homeCluster, sub.frame())
                                    .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
                                    .flatMapCompletable(responseFrame -> {
                                        // The response is decoded with the sub-request header,
                                        // then written back under the client's original header.
                                        // This restores the client's correlation id.
                                        final ApiMessage data = responseData(apiKey, responseFrame, sub.header());
                                        return RouterFrames.writeResponse(execCtx, client, header, data);
                                    });
                            })
                            .onErrorResumeNext(error -> {
                                if (error instanceof MultiClusterInitProducerIdHandler.InitOnTargetFailed failed) {
                                    // CONCURRENT_TRANSACTIONS is a retriable Kafka error. It is
                                    // passed through as-is so the client retries instead of giving
                                    // up the transaction.
                                    if (failed.error() == Errors.CONCURRENT_TRANSACTIONS) {
                                        execCtx
                                            .withLogger(log)
                                            .debug(
                                                "Transaction on api={} still aborting on cluster {}, client to retry",
                                                apiId,
                                                homeCluster
                                            );
                                        return RouterFrames.writeResponse(
                                            execCtx,
                                            client,
                                            header,
                                            errorResponse(apiKey, request, Errors.CONCURRENT_TRANSACTIONS)
                                        );
                                    }
                                    // The transaction could not be re-initialised on the home cluster.
                                    execCtx
                                        .withLogger(log)
                                        .warn(
                                            "Cannot move transaction on api={} to cluster {}: {}",
                                            apiId,
                                            homeCluster,
                                            error.getMessage()
                                        );
                                    // Any other re-initialisation failure is reported as
                                    // INVALID_TXN_STATE, the same code used for a cross-cluster
                                    // rejection.
                                    return RouterFrames.writeResponse(
                                        execCtx,
                                        client,
                                        header,
                                        errorResponse(apiKey, request, Errors.INVALID_TXN_STATE)
                                    );
                                }
                                return Completable.error(error);
                            });
                    });
            });
    }

    /**
     * Pins an unpinned session to the home cluster when the request gives evidence for it.
     *
     * <ul>
     *   <li>Already pinned, or no evidence: the session is kept as is.</li>
     *   <li>The session already holds a real pid on the home cluster: it is pinned there and
     *       stored.</li>
     *   <li>Otherwise, if the request names a {@code transactional.id}, the session is
     *       re-initialised on the home cluster through {@link MultiClusterInitProducerIdHandler};
     *       without one it is kept as is.</li>
     * </ul>
     */
    private Single<ProducerIdSession> settle(
        KafkaExecutionContextInternal execCtx,
        String apiId,
        ProducerIdSession session,
        Home home,
        ApiKeys apiKey,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        if (session.transactionHomeCluster() != null) {
            return Single.just(session);
        }
        // A guessed home never pins. The session stays unpinned so a later request naming a
        // cluster can still settle it.
        if (!home.fromEvidence()) {
            return Single.just(session);
        }

        final int homeCluster = home.cluster();
        // The session already has a real pid on that cluster, so only the pin is recorded and no
        // backend call is needed.
        if (session.realByCluster().containsKey(homeCluster)) {
            final ProducerIdSession pinned = session.pinnedTo(homeCluster);
            // Persist the pin so later requests of the transaction route to it.
            return store.rxPut(apiId, pinned).andThen(Single.just(pinned));
        }

        final String transactionalId = readTransactionalId(apiKey, request);
        // Without a transactional.id the session stays unpinned, and the lookup at the caller
        // returns null if it has no pid on the home cluster, which fences the client.
        if (transactionalId == null) {
            // No transactional id to re-initialise with: keep the session unchanged.
            return Single.just(session);
        }

        // Re-initialise the transactional id on the home cluster.
        return initHandler.reinitOn(
            (KafkaConnectionContextInternal) execCtx.connectionContext(),
            homeCluster,
            apiId,
            session,
            transactionalId,
            sender::send
        );
    }

    /**
     * The {@code transactional.id} a transaction control request names, for re-initialising the
     * session on a newly chosen home cluster; {@code null} for {@code EndTxn} or when none is
     * named.
     */
    private static String readTransactionalId(ApiKeys apiKey, KafkaFrame request) {
        return switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> readEnrolmentTransactionalId(request);
            case ADD_OFFSETS_TO_TXN -> ((AddOffsetsToTxnRequest) request.requestBody()).data().transactionalId();
            case TXN_OFFSET_COMMIT -> ((TxnOffsetCommitRequest) request.requestBody()).data().transactionalId();
            default -> null;
        };
    }

    /**
     * The {@code transactional.id} an {@code AddPartitionsToTxn} enrols: the v3-and-below field
     * when set, otherwise the first batched transaction's, or {@code null} when there is none.
     */
    private static String readEnrolmentTransactionalId(KafkaFrame request) {
        final AddPartitionsToTxnRequestData d = ((AddPartitionsToTxnRequest) request.requestBody()).data();
        // An empty v3-and-below id is treated as unset and falls through to the batched form.
        if (d.v3AndBelowTransactionalId() != null && !d.v3AndBelowTransactionalId().isEmpty()) {
            return d.v3AndBelowTransactionalId();
        }
        // Only the first batched transaction is consulted, matching readVirtualPid.
        return d.transactions().isEmpty() ? null : d.transactions().iterator().next().transactionalId();
    }

    /** The resolved target cluster of a request, with how it was established. */
    private record Home(Integer cluster, boolean fromEvidence, String reason) {
        /**
         * Evidence means the request itself named the cluster, and only evidence may pin an
         * unpinned session.
         */
        static Home evidence(int cluster) {
            return new Home(cluster, true, null);
        }

        static Home guess(int cluster) {
            return new Home(cluster, false, null);
        }

        static Home rejected(String reason) {
            return new Home(null, false, reason);
        }

        /**
         * A Home counts as rejected exactly when it has a reason. The cluster is null in that
         * case.
         */
        boolean rejected() {
            return reason != null;
        }
    }

    /**
     * Resolves the cluster a request targets, with its provenance:
     * <ul>
     *   <li>no named cluster: the session's pinned cluster, else the connection's cluster,
     *       as a guess;</li>
     *   <li>several named clusters: rejected;</li>
     *   <li>one named cluster differing from the pinned one: rejected;</li>
     *   <li>otherwise the named cluster, as evidence.</li>
     * </ul>
     */
    private Home resolveHome(
        String apiId,
        ProducerIdSession session,
        ApiKeys apiKey,
        KafkaFrame request,
        int connectionCluster,
        Set<Integer> coordinator
    ) {
        final Integer pinned = session.transactionHomeCluster();
        final Set<Integer> named = namedClusters(apiKey, request, coordinator);
        // null comes only from EndTxn, which names no cluster, so it always follows the pin or the
        // connection.
        if (named == null) {
            // The request names no cluster — the pin or the connection decides.
            return Home.guess(pinned != null ? pinned : connectionCluster);
        }
        // The multi-cluster check comes first, so a request spanning clusters is rejected even on
        // an unpinned session. For example, enrolled topics on clusters 0 and 2 give {0, 2}, which
        // is rejected.
        if (named.size() > 1) {
            return Home.rejected("it spans backends " + named);
        }
        // Nothing resolvable was named, such as unknown topics, no group id or an unresolved
        // coordinator. This falls back like a request naming no cluster, as a guess that never
        // pins the session.
        if (named.isEmpty()) {
            return Home.guess(pinned != null ? pinned : connectionCluster);
        }
        final int candidate = named.iterator().next();
        // A transaction already pinned to one cluster cannot continue on another.
        if (pinned != null && pinned != candidate) {
            return Home.rejected("it names backend " + candidate);
        }
        return Home.evidence(candidate);
    }

    /**
     * The clusters the request names: the enrolled topics' clusters for
     * {@code AddPartitionsToTxn}, the group coordinator's cluster for {@code AddOffsetsToTxn}
     * and {@code TxnOffsetCommit}, or {@code null} for a request naming none.
     */
    private Set<Integer> namedClusters(ApiKeys apiKey, KafkaFrame request, Set<Integer> coordinator) {
        return switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> enrolledClusters(request);
            case ADD_OFFSETS_TO_TXN, TXN_OFFSET_COMMIT -> coordinator;
            default -> null;
        };
    }

    /**
     * The cluster the group's coordinator lives on, resolved via {@link GroupCoordinatorLookup};
     * empty for a missing group id or an unresolved group.
     */
    private Single<Set<Integer>> groupCoordinatorCluster(String groupId) {
        // A null or empty group id skips the lookup, so the home cluster is a guess.
        if (groupId == null || groupId.isEmpty()) {
            return Single.just(Set.of());
        }
        // An unresolved group becomes an empty set rather than an error, so resolution falls back
        // to a guess.
        return groupCoordinator.clusterOf(groupId).map(Set::of).defaultIfEmpty(Set.of());
    }

    /**
     * The coordinator cluster of the group named by an {@code AddOffsetsToTxn} or
     * {@code TxnOffsetCommit}; empty for other requests.
     */
    private Single<Set<Integer>> coordinatorClusters(ApiKeys apiKey, KafkaFrame request) {
        return switch (apiKey) {
            case ADD_OFFSETS_TO_TXN -> groupCoordinatorCluster(
                ((AddOffsetsToTxnRequest) request.requestBody()).data().groupId()
            );
            case TXN_OFFSET_COMMIT -> groupCoordinatorCluster(((TxnOffsetCommitRequest) request.requestBody()).data().groupId());
            default -> Single.just(Set.of());
        };
    }

    /**
     * The clusters owning the topics an {@code AddPartitionsToTxn} enrols, in both the
     * v3-and-below and the batched shape. Topics with no known cluster are skipped.
     */
    private Set<Integer> enrolledClusters(KafkaFrame request) {
        final AddPartitionsToTxnRequestData d = ((AddPartitionsToTxnRequest) request.requestBody()).data();
        // The set removes duplicates, so ten topics on cluster 1 still count as one cluster.
        // Insertion order keeps the cluster list in a rejection reason in request order.
        final Set<Integer> clusters = new LinkedHashSet<>();
        for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic topic : d.v3AndBelowTopics()) {
            // A topic missing from the index adds nothing. If every topic is unknown the set is
            // empty and the home is only a guess.
            topicClusterIndex.getClusterIndex(Topic.byName(topic.name())).ifPresent(clusters::add);
        }
        for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTransaction txn : d.transactions()) {
            for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic topic : txn.topics()) {
                topicClusterIndex.getClusterIndex(Topic.byName(topic.name())).ifPresent(clusters::add);
            }
        }
        return clusters;
    }

    /** The virtual producer id a request carries, or {@code -1} when it carries none. */
    private static long readVirtualPid(ApiKeys apiKey, KafkaFrame request) {
        return switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> {
                // -1 means unset in the v3-and-below field, so the batched form is tried next.
                // With neither set, the result is -1, which fences the request.
                final AddPartitionsToTxnRequestData d = ((AddPartitionsToTxnRequest) request.requestBody()).data();
                // The v3-and-below field when set, otherwise the first batched transaction's pid.
                yield d.v3AndBelowProducerId() != RecordBatch.NO_PRODUCER_ID
                    ? d.v3AndBelowProducerId()
                    : d.transactions().isEmpty() ? RecordBatch.NO_PRODUCER_ID : d.transactions().iterator().next().producerId();
            }
            case ADD_OFFSETS_TO_TXN -> ((AddOffsetsToTxnRequest) request.requestBody()).data().producerId();
            case TXN_OFFSET_COMMIT -> ((TxnOffsetCommitRequest) request.requestBody()).data().producerId();
            case END_TXN -> ((EndTxnRequest) request.requestBody()).data().producerId();
            default -> RecordBatch.NO_PRODUCER_ID;
        };
    }

    /**
     * Re-serialises the request with the session's real pid/epoch under a new header carrying
     * a gateway-internal correlation id.
     */
    private static SubRequest rewrite(ApiKeys apiKey, short version, KafkaFrame request, long realPid, short realEpoch) {
        final ApiMessage body = switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> {
                final AddPartitionsToTxnRequestData d = ((AddPartitionsToTxnRequest) request.requestBody()).data();
                // Both request shapes are rewritten, so whichever fields the request version
                // serialises carry the real pid and epoch. This mutates the parsed client request
                // in place. The virtual pid is read beforehand for that reason, and errorResponse
                // only reads topics and partitions.
                d.setV3AndBelowProducerId(realPid).setV3AndBelowProducerEpoch(realEpoch);
                for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTransaction txn : d.transactions()) {
                    txn.setProducerId(realPid).setProducerEpoch(realEpoch);
                }
                yield d;
            }
            case ADD_OFFSETS_TO_TXN -> {
                final AddOffsetsToTxnRequestData d = ((AddOffsetsToTxnRequest) request.requestBody()).data();
                d.setProducerId(realPid).setProducerEpoch(realEpoch);
                yield d;
            }
            case TXN_OFFSET_COMMIT -> {
                final TxnOffsetCommitRequestData d = ((TxnOffsetCommitRequest) request.requestBody()).data();
                d.setProducerId(realPid).setProducerEpoch(realEpoch);
                yield d;
            }
            case END_TXN -> {
                final EndTxnRequestData d = ((EndTxnRequest) request.requestBody()).data();
                d.setProducerId(realPid).setProducerEpoch(realEpoch);
                yield d;
            }
            // Only the four transaction control APIs reach this router. Any other key reaching it
            // throws.
            default -> throw new IllegalStateException("Unsupported txn control api: " + apiKey);
        };

        // The sub-request gets its own gateway correlation id, so the backend response can only be
        // decoded against this header and not the client's.
        final RequestHeader subHeader = new RequestHeader(
            apiKey,
            version,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        // This wraps the serialised buffer rather than copying it.
        final KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(subHeader.data(), subHeader.headerVersion(), body, version)
            )
        );
        return new SubRequest(frame, subHeader);
    }

    /**
     * The typed response of a forwarded request, decoded with the sub-request's own header so
     * the backend frame deserialises at the version it was sent at.
     */
    private static ApiMessage responseData(ApiKeys apiKey, KafkaFrame responseFrame, RequestHeader subHeader) {
        return switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> ((AddPartitionsToTxnResponse) responseFrame.responseBody(subHeader)).data();
            case ADD_OFFSETS_TO_TXN -> ((AddOffsetsToTxnResponse) responseFrame.responseBody(subHeader)).data();
            case TXN_OFFSET_COMMIT -> ((TxnOffsetCommitResponse) responseFrame.responseBody(subHeader)).data();
            case END_TXN -> ((EndTxnResponse) responseFrame.responseBody(subHeader)).data();
            default -> throw new IllegalStateException("Unsupported txn control api: " + apiKey);
        };
    }

    /**
     * An error response shaped after the request — per-partition error codes for the
     * partition-carrying txn requests.
     */
    private static ApiMessage errorResponse(ApiKeys apiKey, KafkaFrame request, Errors error) {
        return switch (apiKey) {
            case ADD_PARTITIONS_TO_TXN -> addPartitionsError(request, error);
            case ADD_OFFSETS_TO_TXN -> new AddOffsetsToTxnResponseData().setErrorCode(error.code());
            case TXN_OFFSET_COMMIT -> txnOffsetCommitError(request, error);
            case END_TXN -> new EndTxnResponseData().setErrorCode(error.code());
            default -> throw new IllegalStateException("Unsupported txn control api: " + apiKey);
        };
    }

    /**
     * This echoes every requested topic and partition with the same error code. TxnOffsetCommit
     * responses carry no top-level error.
     */
    private static TxnOffsetCommitResponseData txnOffsetCommitError(KafkaFrame request, Errors error) {
        final TxnOffsetCommitRequestData reqData = ((TxnOffsetCommitRequest) request.requestBody()).data();
        final List<TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic> topics = new ArrayList<>();
        for (TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic topic : reqData.topics()) {
            final List<TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition> partitions = new ArrayList<>();
            for (TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition partition : topic.partitions()) {
                partitions.add(
                    new TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition()
                        .setPartitionIndex(partition.partitionIndex())
                        .setErrorCode(error.code())
                );
            }
            topics.add(new TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic().setName(topic.name()).setPartitions(partitions));
        }
        return new TxnOffsetCommitResponseData().setTopics(topics);
    }

    private static AddPartitionsToTxnResponseData addPartitionsError(KafkaFrame request, Errors error) {
        final AddPartitionsToTxnRequestData reqData = ((AddPartitionsToTxnRequest) request.requestBody()).data();
        final AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection results =
            new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection();
        for (AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic topic : reqData.v3AndBelowTopics()) {
            final AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResultCollection partitions =
                new AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResultCollection();
            for (Integer partition : topic.partitions()) {
                partitions.add(
                    new AddPartitionsToTxnResponseData.AddPartitionsToTxnPartitionResult()
                        .setPartitionIndex(partition)
                        .setPartitionErrorCode(error.code())
                );
            }
            results.add(
                new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult().setName(topic.name()).setResultsByPartition(partitions)
            );
        }
        // Only the v3-and-below topics are echoed per partition. A batched request gets the
        // top-level error code alone.
        return new AddPartitionsToTxnResponseData().setErrorCode(error.code()).setResultsByTopicV3AndBelow(results);
    }

    /** Looks up the cluster a consumer group's coordinator lives on. */
    @FunctionalInterface
    public interface GroupCoordinatorLookup {
        /** Names the cluster for the given group, or an empty {@code Maybe} when it cannot be named. */
        Maybe<Integer> clusterOf(String groupId);
    }

    /** A rewritten sub-request together with the header it must be parsed with. */
    private record SubRequest(KafkaFrame frame, RequestHeader header) {}
}
