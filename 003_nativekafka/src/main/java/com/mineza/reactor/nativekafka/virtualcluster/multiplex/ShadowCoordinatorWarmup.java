/*
 * Pre-warms the group coordinator for each shadow group: warmUp derives one shadow group id per
 * cluster index, starts a FindCoordinator lookup on each cluster, and merges them into one
 * Completable. Each lookup is resent after a fixed pause when the reply carries one of three
 * coordinator-not-ready codes. Every failure, transient or not, is logged at debug and turned into
 * completion, so callers can chain on the result without handling errors. Only the reply's error
 * code is inspected.
 */
package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Sends a best-effort {@code FIND_COORDINATOR} for each shadow group on each backend cluster.
 *
 * <p>The response is discarded. Transient {@code COORDINATOR_LOAD_IN_PROGRESS} /
 * {@code COORDINATOR_NOT_AVAILABLE} / {@code NOT_COORDINATOR} errors are retried with a fixed
 * backoff, up to a bounded number of attempts.
 */
final class ShadowCoordinatorWarmup {

    private static final Logger log = NodeLoggerFactory.getLogger(ShadowCoordinatorWarmup.class);

    /**
     * Fixed request version sent for every warm-up lookup, regardless of what the client uses. The
     * same frame's header is later used to parse the reply.
     */
    static final short SHADOW_FIND_COORDINATOR_VERSION = 3;
    /**
     * Counts resends, not sends. With 5, a lookup goes out at most six times (the first try plus
     * five retries); the sixth transient error ends the loop.
     */
    static final int SHADOW_WARMUP_MAX_RETRIES = 5;
    /**
     * Pause before each resend. Five retries add about 250 ms of waiting on top of the round
     * trips.
     */
    static final Duration SHADOW_WARMUP_BACKOFF = Duration.ofMillis(50);

    private ShadowCoordinatorWarmup() {}

    /**
     * The lookups run concurrently through merge, and duplicate indices in clusterOrder produce
     * duplicate lookups. An empty list gives a Completable that completes at once.
     */
    static Completable warmUp(List<Integer> clusterOrder, String clientGroupId, ClusterRequestSender sender) {
        final List<Completable> warmups = new ArrayList<>(clusterOrder.size());
        for (Integer clusterIndex : clusterOrder) {
            final String shadowGroupId = ShadowNamer.groupId(clientGroupId, clusterIndex);
            warmups.add(warmShadowCoordinator(clusterIndex, shadowGroupId, sender));
        }
        return Completable.merge(warmups);
    }

    /**
     * Best-effort FindCoordinator for one shadow group on one cluster. Errors are logged and
     * swallowed, so the returned {@link Completable} always completes.
     */
    private static Completable warmShadowCoordinator(
        int clusterIndex,
        String shadowGroupId,
        ClusterRequestSender sender
    ) {
        // Shared by every resubscription that retryWhen makes, so it counts this lookup's retries.
        // It is created once per call, so subscribing the returned Completable again continues
        // from the earlier count.
        AtomicInteger attempts = new AtomicInteger();
        return Single
            .defer(() -> {
                // Built inside defer so each retry sends a fresh frame and parses its reply with
                // that same attempt's header.
                KafkaFrame request = buildShadowFindCoordinatorFrame(shadowGroupId);
                RequestHeader header = request.requestHeader();
                return sender
                    .send(clusterIndex, request)
                    .flatMap(responseFrame -> {
                        FindCoordinatorResponse resp = (FindCoordinatorResponse) responseFrame.responseBody(header);
                        Errors err = errorForShadowFindCoordinator(resp.data(), shadowGroupId);
                        // Only the three not-ready codes become errors that drive a retry. Any
                        // other code, including other failures, counts as done and completes
                        // without a log line.
                        if (isTransientCoordinatorLoading(err)) {
                            return Single.error(new TransientCoordinatorLoading(clusterIndex, err));
                        }
                        return Single.just(responseFrame);
                    });
            })
            .retryWhen(errors -> errors.flatMap(e -> {
                // Send or parse failures skip the retry loop and go straight to the logging
                // fallback.
                if (!(e instanceof TransientCoordinatorLoading)) {
                    return Flowable.error(e);
                }
                int attempt = attempts.incrementAndGet();
                if (attempt > SHADOW_WARMUP_MAX_RETRIES) {
                    return Flowable.error(e);
                }
                // A single timer tick tells retryWhen to resubscribe the deferred source.
                return Flowable.timer(SHADOW_WARMUP_BACKOFF.toMillis(), TimeUnit.MILLISECONDS);
            }))
            .ignoreElement()
            .onErrorComplete(err -> {
                log.debug(
                    "Shadow coordinator warm-up for cluster={} group='{}' did not converge: {}; proceeding anyway",
                    clusterIndex,
                    shadowGroupId,
                    err.toString()
                );
                return true;
            });
    }

    /**
     * Prefers the coordinators entry whose key equals the shadow group id. When the array is null,
     * empty or lacks that key, it falls back to the top-level error code.
     */
    private static Errors errorForShadowFindCoordinator(FindCoordinatorResponseData data, String shadowGroupId) {
        if (data.coordinators() != null && !data.coordinators().isEmpty()) {
            for (FindCoordinatorResponseData.Coordinator c : data.coordinators()) {
                if (shadowGroupId.equals(c.key())) {
                    return Errors.forCode(c.errorCode());
                }
            }
        }
        return Errors.forCode(data.errorCode());
    }

    private static boolean isTransientCoordinatorLoading(Errors err) {
        return err == Errors.COORDINATOR_LOAD_IN_PROGRESS
            || err == Errors.COORDINATOR_NOT_AVAILABLE
            || err == Errors.NOT_COORDINATOR;
    }

    /**
     * Builds a GROUP-type lookup keyed on the shadow group id, framed by RouterFrames at the fixed
     * warm-up version.
     */
    static KafkaFrame buildShadowFindCoordinatorFrame(String shadowGroupId) {
        FindCoordinatorRequestData data = new FindCoordinatorRequestData()
            .setKeyType(FindCoordinatorRequest.CoordinatorType.GROUP.id())
            .setKey(shadowGroupId);
        return RouterFrames.buildGatewayRequestFrame(ApiKeys.FIND_COORDINATOR, SHADOW_FIND_COORDINATOR_VERSION, data);
    }

    /**
     * retryWhen separates retryable not-ready replies from other failures by this type alone.
     */
    private static final class TransientCoordinatorLoading extends RuntimeException {

        private TransientCoordinatorLoading(int clusterIndex, Errors err) {
            super("cluster=" + clusterIndex + " coordinator not ready: " + err);
        }
    }
}
