package com.mineza.reactor.nativekafka.virtualcluster.multicluster;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.kafka.common.message.DescribeGroupsRequestData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Discovers which backend cluster owns a specific consumer group id by fanning out
 * {@code DESCRIBE_GROUPS} to every configured upstream and reporting the first cluster
 * (in config order) that recognizes the group as live.
 *
 * <p>Decisions the probe surfaces:</p>
 * <ul>
 *   <li><b>{@link ProbeResult#foundOn()} present</b> — at least one cluster reported the
 *       group as live; route to the first such cluster (config order).
 *       Multi-positive responses log a WARN — they may indicate cross-cluster duplicate
 *       group ids.</li>
 *   <li><b>{@link ProbeResult#foundOn()} empty</b> — no reachable cluster reported the
 *       group as live (an error code, state {@code "Dead"}, or no group in the response).
 *       Caller falls back to deterministic hash routing.</li>
 *   <li><b>{@link ProbeResult#reachable()}</b> — subset of clusters that returned a usable
 *       response. {@code reachable.isEmpty()} means every cluster failed on this
 *       attempt; caller decides whether to retry, fall back, or fail.</li>
 * </ul>
 *
 * <p>Group state {@code "Dead"} is treated as "not found".</p>
 */
public class MultiClusterDescribeGroupsHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(MultiClusterDescribeGroupsHandler.class);

    /**
     * Coordinator-discovery errors that warrant a quick retry on the same cluster. Other
     * error codes are treated as deterministic and surface immediately as
     * "not found on this cluster".
     */
    private static final Set<Errors> RETRIABLE_ERRORS = Set.of(
            Errors.COORDINATOR_LOAD_IN_PROGRESS,
            Errors.COORDINATOR_NOT_AVAILABLE,
            Errors.NOT_COORDINATOR);

    /** Group state treated as "not found". */
    private static final String DEAD_STATE = "Dead";

    /** Wire version of the probe request. */
    static final short DESCRIBE_GROUPS_VERSION = 0;

    static final int DEFAULT_MAX_RETRIES = 3;

    private final int maxRetries;
    private final Duration retryBackoff;

    public MultiClusterDescribeGroupsHandler() {
        this(DEFAULT_MAX_RETRIES, VirtualClusterTimeouts.RETRY_BACKOFF);
    }

    /** Package-private constructor with a custom retry count and backoff. */
    MultiClusterDescribeGroupsHandler(final int maxRetries, final Duration retryBackoff) {
        this.maxRetries = maxRetries;
        this.retryBackoff = retryBackoff;
    }

    /**
     * Fan out {@code DESCRIBE_GROUPS} for {@code groupId} to every cluster index in
     * {@code [0, clusterCount)}. A fresh request is built for each cluster.
     *
     * <p>Per-cluster failures are isolated: a failing cluster is left out of
     * {@code reachable} and contributes no positive response, but does not abort the
     * fan-out.</p>
     */
    public Single<ProbeResult> probe(
            final KafkaConnectionContextInternal ctx,
            final int clusterCount,
            final String groupId,
            final ClusterRequestSender sender)
    {
        final List<Single<ClusterOutcome>> fanouts = IntStream.range(0, clusterCount)
                .<Single<ClusterOutcome>>mapToObj(i -> {
                    // A fresh frame and header per cluster, so no KafkaFrame instance is shared
                    // between concurrent sends.
                    final KafkaFrame request = buildRequest(groupId);
                    final RequestHeader header = request.requestHeader();
                    return sendWithRetry(ctx, i, request, sender, header)
                            .map(frame -> new ClusterOutcome(i, true, isPositive(ctx, frame, header, groupId, i)))
                            .onErrorReturn(err -> {
                                ctx.withLogger(log).debug("Cluster {} probe for group '{}' errored: {}; treating as unreachable",
                                        i, groupId, err.toString());
                                return new ClusterOutcome(i, false, false);
                            });
                })
                .toList();

        // Single.zip emits the results in list order, which is cluster index order. With
        // clusterCount 0 the list is empty, and zip signals NoSuchElementException instead of
        // emitting a ProbeResult.
        return Single.zip(fanouts, results -> assembleResult(ctx, groupId, results));
    }

    private ProbeResult assembleResult(
            final KafkaConnectionContextInternal ctx,
            final String groupId,
            final Object[] results)
    {
        OptionalInt first = OptionalInt.empty();
        // TreeSet keeps the indices sorted, but ProbeResult copies them with Set.copyOf, which
        // does not keep that order.
        final Set<Integer> reachable = new TreeSet<>();
        int positives = 0;

        // Results arrive in index order, so the first positive seen is the lowest index. For
        // example, positives on clusters 2 and 0 give foundOn = 0 and a WARN with count 2.
        for (final Object obj : results) {
            final ClusterOutcome o = (ClusterOutcome) obj;
            if (o.reachable()) {
                reachable.add(o.clusterIndex());
                if (o.positive()) {
                    positives++;
                    if (first.isEmpty()) {
                        first = OptionalInt.of(o.clusterIndex());
                    }
                }
            }
        }

        if (positives > 1) {
            ctx.withLogger(log).warn("Group '{}' is reported alive on {} backend clusters; routing to cluster {} (first in config order). "
                            + "This may indicate cross-cluster duplicate group ids — investigate the underlying Kafka deployments.",
                    groupId, positives, first.getAsInt());
        } else if (positives == 0) {
            ctx.withLogger(log).debug("Group '{}' not found on any backend; caller will fall back to deterministic hash routing", groupId);
        }

        return new ProbeResult(first, reachable);
    }

    /**
     * Did this DESCRIBE_GROUPS response confirm the group is owned by this cluster?
     * Positive when {@code error_code == NONE} and {@code group_state != "Dead"}.
     * Error codes and dead-group states are treated as "not found" for routing
     * purposes; error codes are logged at debug.
     */
    private boolean isPositive(final KafkaConnectionContextInternal ctx, final KafkaFrame frame, final RequestHeader header, final String groupId, final int clusterIndex) {
        final DescribeGroupsResponse response = (DescribeGroupsResponse) frame.responseBody(header);
        final List<DescribeGroupsResponseData.DescribedGroup> groups = response.data().groups();
        // Only one group id is requested, so only the first entry is inspected.
        if (groups == null || groups.isEmpty()) {
            return false;
        }
        final DescribeGroupsResponseData.DescribedGroup group = groups.get(0);
        final Errors error = Errors.forCode(group.errorCode());
        if (error != Errors.NONE) {
            ctx.withLogger(log).debug("Cluster {} returned {} for group '{}'", clusterIndex, error, groupId);
            return false;
        }
        // equalsIgnoreCase is false for a null state, so a group with no state counts as live.
        return !DEAD_STATE.equalsIgnoreCase(group.groupState());
    }

    /** Internal marker exception, created without a stack trace, that drives {@code retryWhen}. */
    private static class RetriableSignal extends RuntimeException {
        final int clusterIndex;
        final Errors error;

        RetriableSignal(final int clusterIndex, final Errors error) {
            // No message, suppression disabled and no stack trace, so creating one per retry is
            // cheap.
            super(null, null, false, false);
            this.clusterIndex = clusterIndex;
            this.error = error;
        }
    }

    /**
     * Send the request to {@code clusterIndex}, retrying on coordinator-lookup errors up
     * to {@link #maxRetries} times with {@link #retryBackoff} between attempts.
     *
     * <p>A transient response is turned into a {@link RetriableSignal} error, which
     * {@code retryWhen} treats as a retry trigger. Any other error, or an exhausted
     * retry budget, propagates.</p>
     */
    private Single<KafkaFrame> sendWithRetry(
            final KafkaConnectionContextInternal ctx,
            final int clusterIndex,
            final KafkaFrame request,
            final ClusterRequestSender sender,
            final RequestHeader header)
    {
        // One counter per cluster, shared across resubscriptions. With maxRetries 3, a cluster is
        // sent at most 4 times. The 4th transient response propagates as an error.
        final java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger(0);

        // defer makes every resubscription call sender.send again with the same request frame.
        return Single.defer(() -> sender.send(clusterIndex, request))
                .flatMap(frame -> {
                    // This check runs before isPositive, so a retriable code never reaches
                    // isPositive. An exhausted budget ends as an error instead.
                    final Errors transientError = transientErrorOf(frame, header);
                    if (transientError != null) {
                        // Coordinator-lookup error: signal a retry.
                        return Single.error(new RetriableSignal(clusterIndex, transientError));
                    }
                    return Single.just(frame);
                })
                .retryWhen(errors -> errors.<Object>flatMap(err -> {
                    if (err instanceof RetriableSignal signal) {
                        final int attempt = attempts.incrementAndGet();
                        // A maxRetries of 0 or less means the first transient response already
                        // propagates.
                        if (attempt > maxRetries) {
                            // Retry budget exhausted: propagate the signal.
                            return Flowable.error(err);
                        }
                        ctx.withLogger(log).debug("Cluster {} returned {} on DESCRIBE_GROUPS; retrying ({}/{})",
                                signal.clusterIndex, signal.error, attempt, maxRetries);
                        // The timer's emission triggers resubscription. The backoff is fixed
                        // between attempts, not growing.
                        return Flowable.timer(retryBackoff.toMillis(), TimeUnit.MILLISECONDS);
                    }
                    // Send failures and other non-signal errors propagate at once, without retry.
                    return Flowable.error(err);
                }));
    }

    /**
     * Returns the {@link Errors} of the first described group when it is in
     * {@link #RETRIABLE_ERRORS}, or {@code null} if the response has no group,
     * is non-error, or carries a deterministic failure that should not be retried.
     */
    private static Errors transientErrorOf(final KafkaFrame frame, final RequestHeader header) {
        final DescribeGroupsResponse response = (DescribeGroupsResponse) frame.responseBody(header);
        final List<DescribeGroupsResponseData.DescribedGroup> groups = response.data().groups();
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        final Errors error = Errors.forCode(groups.get(0).errorCode());
        return RETRIABLE_ERRORS.contains(error) ? error : null;
    }

    /** Build a v0 DESCRIBE_GROUPS request for a single-group lookup. */
    private static KafkaFrame buildRequest(final String groupId) {
        final DescribeGroupsRequestData data = new DescribeGroupsRequestData()
                .setGroups(List.of(groupId));
        final DescribeGroupsRequest request = new DescribeGroupsRequest.Builder(data)
                .build(DESCRIBE_GROUPS_VERSION);
        final int correlationId = KafkaRequestFactory.gatewayInternalCorrelationId();
        // Client id "kafka_gateway", with a correlation id taken from the gateway-internal
        // sequence.
        final RequestHeader header = new RequestHeader(
                ApiKeys.DESCRIBE_GROUPS,
                DESCRIBE_GROUPS_VERSION,
                "kafka_gateway",
                correlationId);
        // Header and body are serialized with the header's own versions. wrappedBuffer wraps the
        // result without copying it.
        return KafkaFrame.create(Unpooled.wrappedBuffer(RequestUtils.serialize(
                header.data(),
                header.headerVersion(),
                request.data(),
                header.apiVersion())));
    }

    /**
     * Outcome of {@link #probe(KafkaConnectionContextInternal, int, String, ClusterRequestSender)}.
     *
     * <ul>
     *   <li>{@code foundOn} — first cluster index (in fan-out order) that reported the
     *       group as live; empty if no cluster did.</li>
     *   <li>{@code reachable} — set of cluster indices that returned a usable response.
     *       Callers can use this to surface a "no healthy clusters" error when both
     *       {@code foundOn} is empty AND {@code reachable} is empty.</li>
     * </ul>
     */
    public record ProbeResult(OptionalInt foundOn, Set<Integer> reachable) {
        public ProbeResult {
            // foundOn must be non-null. Use OptionalInt.empty() when nothing was found.
            Objects.requireNonNull(foundOn);
            // Defensive immutable copy. A null set or a null element throws NullPointerException.
            reachable = Set.copyOf(reachable);
        }
    }

    private record ClusterOutcome(int clusterIndex, boolean reachable, boolean positive) {}
}
