package com.mineza.reactor.nativekafka.virtualcluster.transport;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.message.AddPartitionsToTxnRequestData;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AddOffsetsToTxnRequest;
import org.apache.kafka.common.requests.AddPartitionsToTxnRequest;
import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.EndTxnRequest;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.InitProducerIdRequest;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetDeleteRequest;
import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.TxnOffsetCommitRequest;
import org.slf4j.Logger;

/**
 * Routes coordinator-scoped requests to the broker that coordinates them. Each group and each
 * transaction is coordinated by <em>one</em> broker, chosen by the backend.
 *
 * <p>The decorator keys each coordinator-scoped request — by its transactional id first, then its
 * consumer-group id (see {@link #coordinatorKeyOf}) — asks the backend ({@code FindCoordinator})
 * which node coordinates it, caches the answer per cluster, and sends the request to that node
 * through the {@link BrokerSender}. An answer that comes back moved — {@code NOT_COORDINATOR} /
 * {@code COORDINATOR_NOT_AVAILABLE} — invalidates the cached entry and resends once. Everything else
 * is sent unchanged.
 */
public final class CoordinatorRoutingSender implements ClusterRequestSender {

    private static final Logger log = NodeLoggerFactory.getLogger(CoordinatorRoutingSender.class);

    /** The {@code FindCoordinator} request version — used to resolve a group or a transaction owner. */
    static final short FIND_COORDINATOR_VERSION = 3;

    /** Upper bound on cached coordinators. */
    static final int MAX_COORDINATORS = 10_000;

    /** Drops a coordinator after this much idle time, so a stale node is re-found rather than kept. */
    static final Duration IDLE_COORDINATOR = Duration.ofMinutes(30);

    /**
     * Sends a request on a cluster-local connection to the given broker. A {@code null} broker sends
     * the request to a bootstrap broker.
     */
    @FunctionalInterface
    public interface BrokerSender {
        Single<KafkaFrame> send(int clusterIndex, BrokerAddress broker, KafkaFrame request);
    }

    private final BrokerSender sender;
    private final Cache<String, BrokerAddress> coordinators;
    private final boolean replaysClientCredentials;

    /**
     * Creates a router that does not replay client credentials. The coordinator cache is bounded and
     * expires idle entries.
     */
    public CoordinatorRoutingSender(BrokerSender sender) {
        // Bounded and idle-expiring, so per-group entries can't grow without limit and idle ones
        // get looked up afresh.
        this(
            sender,
            Caffeine.newBuilder().maximumSize(MAX_COORDINATORS).expireAfterAccess(IDLE_COORDINATOR).build(),
            false
        );
    }

    private CoordinatorRoutingSender(BrokerSender sender, Cache<String, BrokerAddress> coordinators, boolean replaysClientCredentials) {
        this.sender = sender;
        this.coordinators = coordinators;
        this.replaysClientCredentials = replaysClientCredentials;
    }

    /**
     * A copy of this router sending through another sender, sharing the coordinator cache.
     * Gateway credentials.
     */
    public CoordinatorRoutingSender using(BrokerSender other) {
        // Shares this router's cache, so a coordinator found through one sender is reused by the
        // other.
        return new CoordinatorRoutingSender(other, coordinators, false);
    }

    /** A copy of this router sending with the originating client's credentials. */
    public CoordinatorRoutingSender replayingClientCredentials(BrokerSender other) {
        return new CoordinatorRoutingSender(other, coordinators, true);
    }

    @Override
    public boolean replaysClientCredentials() {
        return replaysClientCredentials;
    }

    /**
     * Sends a coordinator-scoped request to its coordinator, anything else as is.
     */
    @Override
    public Single<KafkaFrame> send(int clusterIndex, KafkaFrame request) {
        CoordinatorKey key = coordinatorKeyOf(request);
        if (key == null) {
            // A request with no group or transaction goes to a bootstrap broker.
            return sender.send(clusterIndex, null, request);
        }
        // keep a copy of the request for one retry after the coordinator moved
        return sendToCoordinator(clusterIndex, key, request, copyOf(request));
    }

    /**
     * A request directed at a given broker goes where it is directed.
     */
    @Override
    public Single<KafkaFrame> send(int clusterIndex, BrokerAddress broker, KafkaFrame request) {
        // Bypasses coordinator lookup and the cache entirely.
        return sender.send(clusterIndex, broker, request);
    }

    /**
     * Sends the request to the coordinator of the given group or transaction, looking the coordinator
     * up (and caching the answer) when it is unknown; the cached entry is invalidated when sending
     * fails or is disposed. When the coordinator answers moved, invalidates the cached entry and —
     * when there is a {@code retry} copy and a coordinator was known — resends once.
     */
    private Single<KafkaFrame> sendToCoordinator(int clusterIndex, CoordinatorKey about, KafkaFrame request, KafkaFrame retry) {
        // Key is cluster index, type id and id; cluster 2 and group "orders" give "2:0:orders".
        // The prefix holds no colon, so two clusters, or a group and a transaction with the same
        // id, never share an entry.
        String key = clusterIndex + ":" + about.type().id() + ":" + about.id();
        // Read before sending, since the answer is parsed against this request's header.
        RequestHeader header = request.requestHeader();
        // Any failure or disposal of the send invalidates the entry, so the next request looks the
        // coordinator up again instead of reusing a node that may be gone.
        return coordinator(clusterIndex, about, key)
            .flatMap(coordinator ->
                sender
                    .send(clusterIndex, coordinator.orElse(null), request)
                    .doOnError(err -> coordinators.invalidate(key))
                    .doOnDispose(() -> coordinators.invalidate(key))
                    .flatMap(response -> {
                        if (!movedCoordinator(response, header)) {
                            return Single.just(response);
                        }
                        coordinators.invalidate(key);
                        // The nested call passes a null retry, so there is at most one resend.
                        // With no coordinator known, the request already went to a bootstrap
                        // broker after a failed lookup, and the moved answer goes back to the
                        // client as is.
                        if (retry == null || coordinator.isEmpty()) {
                            return Single.just(response);
                        }
                        log.debug("Coordinator of {} on cluster {} moved; looking it up again", about, clusterIndex);
                        return sendToCoordinator(clusterIndex, about, retry, null);
                    })
            );
    }

    /** A copy of a frame's bytes, for a retry. */
    private static KafkaFrame copyOf(KafkaFrame frame) {
        // Copies from index 0 up to writerIndex, whatever the reader index; a writerIndex of 120
        // gives a 120-byte copy.
        ByteBuf whole = frame.payload();
        int length = whole.writerIndex();
        return KafkaFrame.createFromFrame(Unpooled.buffer(length).writeBytes(whole, 0, length));
    }

    /**
     * The cached coordinator node for a group or a transaction, or — when unknown — a coordinator
     * lookup, cached on success. A failed or unanswered lookup yields an empty Optional, so the
     * request goes to a bootstrap broker.
     */
    private Single<Optional<BrokerAddress>> coordinator(int clusterIndex, CoordinatorKey about, String key) {
        BrokerAddress known = coordinators.getIfPresent(key);
        if (known != null) {
            return Single.just(Optional.of(known));
        }
        // Version 3 carries one key and answers in the top-level error, host and port fields read
        // below.
        KafkaFrame lookup = RouterFrames.buildGatewayRequestFrame(
            ApiKeys.FIND_COORDINATOR,
            FIND_COORDINATOR_VERSION,
            new FindCoordinatorRequestData().setKeyType(about.type().id()).setKey(about.id())
        );
        RequestHeader lookupHeader = lookup.requestHeader();
        // no broker: the lookup goes to a bootstrap broker
        return sender
            .send(clusterIndex, null, lookup)
            .map(response -> {
                // A body that isn't a FindCoordinatorResponse throws here and ends in
                // onErrorReturn, like a failed send.
                FindCoordinatorResponseData data = ((FindCoordinatorResponse) response.responseBody(lookupHeader)).data();
                // A NONE error with an empty host is not cached either; the request then goes to a
                // bootstrap broker.
                if (Errors.forCode(data.errorCode()) == Errors.NONE && data.host() != null && !data.host().isEmpty()) {
                    BrokerAddress address = new BrokerAddress(data.host(), data.port());
                    // Only a found coordinator is cached. Failures are not cached, so each later
                    // request tries the lookup again.
                    coordinators.put(key, address);
                    return Optional.<BrokerAddress>of(address);
                }
                log.debug(
                    "Coordinator of {} on cluster {} not found ({}); sending to a bootstrap broker",
                    about,
                    clusterIndex,
                    Errors.forCode(data.errorCode())
                );
                return Optional.<BrokerAddress>empty();
            })
            .onErrorReturn(err -> {
                log.debug("Coordinator lookup of {} on cluster {} failed: {}; sending to a bootstrap broker", about, clusterIndex, err.toString());
                return Optional.empty();
            });
    }

    /**
     * True when an answer says the queried node is no longer the coordinator. A response that fails
     * to parse is not this — it passes through as is.
     */
    private static boolean movedCoordinator(KafkaFrame response, RequestHeader requestHeader) {
        try {
            // Counts errors across the whole response, so one group or partition reporting
            // NOT_COORDINATOR marks the whole answer as moved.
            Map<Errors, Integer> errors = response.responseBody(requestHeader).errorCounts();
            return errors.containsKey(Errors.NOT_COORDINATOR) || errors.containsKey(Errors.COORDINATOR_NOT_AVAILABLE);
        } catch (Exception e) {
            // An unparsable answer is passed on rather than retried.
            return false;
        }
    }

    /**
     * The group or transaction coordinator a request is scoped to, or null when the request isn't
     * coordinator-scoped. A transactional id (see {@link #transactionalIdOf}) takes precedence over a
     * group id (see {@link #groupOf}).
     */
    static CoordinatorKey coordinatorKeyOf(KafkaFrame request) {
        // AddOffsetsToTxn also carries a group id, but groupOf ignores it. It is routed to its
        // transaction's coordinator.
        String transactionalId = transactionalIdOf(request);
        if (transactionalId != null) {
            return new CoordinatorKey(FindCoordinatorRequest.CoordinatorType.TRANSACTION, transactionalId);
        }
        String groupId = groupOf(request);
        return groupId == null ? null : new CoordinatorKey(FindCoordinatorRequest.CoordinatorType.GROUP, groupId);
    }

    /**
     * A coordinator to resolve: its type and its id (a transactional id, or a group id). Keys the
     * coordinator cache together with the target cluster, so two clusters — or a transaction and a
     * group sharing an id — don't collide.
     */
    record CoordinatorKey(FindCoordinatorRequest.CoordinatorType type, String id) {
        @Override
        public String toString() {
            // Used in log lines, e.g. "group 'orders'".
            return type.name().toLowerCase(Locale.ROOT) + " '" + id + "'";
        }
    }

    /**
     * The transactional id a request is scoped to, or null when it isn't transactional. An
     * AddPartitionsToTxn carrying several transactions is not transaction-scoped.
     */
    static String transactionalIdOf(KafkaFrame request) {
        ApiKeys apiKey;
        try {
            // A frame whose header can't be read is not routed; it goes to a bootstrap broker.
            apiKey = request.requestHeader().apiKey();
        } catch (Exception e) {
            return null;
        }

        String transactionalId =
            switch (apiKey) {
                case INIT_PRODUCER_ID -> ((InitProducerIdRequest) request.requestBody()).data().transactionalId();
                case ADD_OFFSETS_TO_TXN -> ((AddOffsetsToTxnRequest) request.requestBody()).data().transactionalId();
                case END_TXN -> ((EndTxnRequest) request.requestBody()).data().transactionalId();
                // v3 and below: one transactional id for the whole request;
                // later versions: a list of transactions, each with its own transactional id
                case ADD_PARTITIONS_TO_TXN -> {
                    AddPartitionsToTxnRequestData data = ((AddPartitionsToTxnRequest) request.requestBody()).data();
                    // A non-empty v3-and-below id wins. Otherwise exactly one listed transaction
                    // gives its id. Zero or several give null, and the request is sent unchanged.
                    yield data.v3AndBelowTransactionalId() != null && !data.v3AndBelowTransactionalId().isEmpty()
                        ? data.v3AndBelowTransactionalId()
                        : (
                            data.transactions() != null && data.transactions().size() == 1
                                ? data.transactions().iterator().next().transactionalId()
                                : null
                        );
                }
                default -> null;
            };
        // A null or empty id, as in a non-transactional InitProducerId, leaves the request
        // unrouted.
        return transactionalId == null || transactionalId.isEmpty() ? null : transactionalId;
    }

    /**
     * The consumer-group id a request is scoped to, or null when it isn't group-scoped — across the
     * classic group protocol, {@code ConsumerGroupHeartbeat} / {@code ConsumerGroupDescribe}, and the
     * offset APIs that reach a group by id. Requests listing several groups are not group-routed; only
     * a single-group one is.
     */
    static String groupOf(KafkaFrame request) {
        ApiKeys apiKey;
        try {
            // A frame whose header can't be read is not group-routed.
            apiKey = request.requestHeader().apiKey();
        } catch (Exception e) {
            return null;
        }
        return switch (apiKey) {
            case CONSUMER_GROUP_HEARTBEAT,
                JOIN_GROUP,
                SYNC_GROUP,
                HEARTBEAT,
                LEAVE_GROUP,
                OFFSET_COMMIT,
                OFFSET_FETCH,
                OFFSET_DELETE,
                TXN_OFFSET_COMMIT,
                DESCRIBE_GROUPS,
                DELETE_GROUPS,
                CONSUMER_GROUP_DESCRIBE -> switch (request.requestBody()) {
                case ConsumerGroupHeartbeatRequest r -> r.data().groupId();
                case JoinGroupRequest r -> r.data().groupId();
                case SyncGroupRequest r -> r.data().groupId();
                case HeartbeatRequest r -> r.data().groupId();
                case LeaveGroupRequest r -> r.data().groupId();
                case OffsetCommitRequest r -> r.data().groupId();
                case OffsetDeleteRequest r -> r.data().groupId();
                case TxnOffsetCommitRequest r -> r.data().groupId();
                // Newer OffsetFetch versions list groups; older ones carry one top-level group id.
                // A list of several groups gives null.
                case OffsetFetchRequest r -> r.data().groups() != null && !r.data().groups().isEmpty()
                    ? single(r.data().groups().stream().map(OffsetFetchRequestData.OffsetFetchRequestGroup::groupId).toList())
                    : r.data().groupId();
                case DescribeGroupsRequest r -> single(r.data().groups());
                case DeleteGroupsRequest r -> single(r.data().groupsNames());
                case ConsumerGroupDescribeRequest r -> single(r.data().groupIds());
                // A body whose type doesn't match its API key is not routed.
                default -> null;
            };
            default -> null;
        };
    }

    /** Returns the single id of a multi-id (batch) request, or null when there isn't exactly one. */
    private static String single(List<String> groupIds) {
        // ["a"] gives "a"; [] or ["a","b"] give null.
        return groupIds != null && groupIds.size() == 1 ? groupIds.get(0) : null;
    }
}
