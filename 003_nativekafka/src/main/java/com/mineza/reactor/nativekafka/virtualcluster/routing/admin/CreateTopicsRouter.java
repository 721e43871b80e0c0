package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * {@code CreateTopics} routing.
 *
 * <p>
 * On a single cluster, or for a request without topics, the creation is sent to cluster 0
 * and falls back to the next cluster when a backend cannot be reached.
 *
 * <p>
 * With several clusters, each topic already held by a backend is sent to that backend; the
 * topics no backend holds go to cluster 0 with the same fallback. The answers are merged back
 * in the request's order.
 *
 * <p>
 * After a successful creation, the metadata cache is refreshed.
 */
public class CreateTopicsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(CreateTopicsRouter.class);

    /**
     * The cluster tried first when no holder is known.
     */
    static final int TARGET_CLUSTER_INDEX = 0;

    private final MetadataCacheService metadataCacheService;
    private final TopicLocator topicLocator;
    private final int clusterCount;

    public CreateTopicsRouter(MetadataCacheService metadataCacheService, int clusterCount) {
        this.metadataCacheService = metadataCacheService;
        this.topicLocator = new TopicLocator(metadataCacheService, clusterCount);
        this.clusterCount = clusterCount;
    }

    /**
     * Handles a parsed {@code CreateTopics} request and writes the answer back to the client.
     */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        final RequestHeader clientHeader = request.requestHeader();
        return create(execCtx, request, sender).flatMapCompletable(responseData ->
            // Answered under the client's own request header.
            RouterFrames.writeResponse(execCtx, client, clientHeader, responseData)
        );
    }

    /**
     * Creates the requested topics. With several clusters, the backends already holding the
     * topics are located first, so each topic is sent where it is held.
     */
    Single<CreateTopicsResponseData> create(
        KafkaExecutionContextInternal execCtx,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        final var requested = ((CreateTopicsRequest) request.requestBody()).data();

        // Locating is pointless with a single cluster or no topics: create directly.
        if (clusterCount == 1 || requested.topics().isEmpty()) {
            return tryCluster(execCtx, request, sender, TARGET_CLUSTER_INDEX);
        }

        final var names = requested
            .topics()
            .stream()
            .map(CreateTopicsRequestData.CreatableTopic::name)
            .toList();
        return topicLocator
            .locate(execCtx, names, sender)
            .flatMap(holders -> createWhereHeld(execCtx, request, sender, holders));
    }

    /**
     * Splits the request between the backends the locator named, sends each slice where it belongs,
     * at the version the client spoke, and answers in the request's own order. Topics no backend
     * holds are sent to cluster 0, falling back to the following clusters.
     */
    private Single<CreateTopicsResponseData> createWhereHeld(
        KafkaExecutionContextInternal execCtx,
        KafkaFrame request,
        ClusterRequestSender sender,
        Map<String, Integer> holders
    ) {
        // Slices are rebuilt at the client's version, so each backend sees the same protocol
        // version the client used.
        final short version = request.requestHeader().apiVersion();
        final var requested = ((CreateTopicsRequest) request.requestBody()).data();

        final List<CreateTopicsRequestData.CreatableTopic> unheld = new ArrayList<>();
        // A TreeMap puts the held slices in ascending cluster order after the unheld slice. That
        // is the order of the Object[] that zip passes to answerInRequestOrder.
        final Map<Integer, List<CreateTopicsRequestData.CreatableTopic>> held = new TreeMap<>();
        for (final var topic : requested.topics()) {
            // A name missing from holders means the locator found no backend holding it.
            final Integer cluster = holders.get(topic.name());
            if (cluster == null) {
                unheld.add(topic);
            } else {
                held.computeIfAbsent(cluster, c -> new ArrayList<>()).add(topic);
            }
        }

        // No topic is held anywhere: send the whole request as it came.
        if (held.isEmpty()) {
            return tryCluster(execCtx, request, sender, TARGET_CLUSTER_INDEX);
        }

        final List<Single<CreateTopicsResponseData>> calls = new ArrayList<>(held.size() + 1);
        if (!unheld.isEmpty()) {
            // Unheld topics may go to clusters 0 to clusterCount - 1 in turn. onErrorReturn keeps
            // a failed slice from failing the zip, which would otherwise fail the whole request.
            calls.add(
                tryCluster(
                    execCtx,
                    subset(requested, unheld, version),
                    sender,
                    TARGET_CLUSTER_INDEX,
                    clusterCount - 1
                ).onErrorReturn(err -> unreachable(unheld, err))
            );
        }
        // lastCluster equals holder, so a held slice never falls back. Only its holder is asked,
        // and a failure becomes per-topic errors for that slice.
        held.forEach((holder, topics) ->
            calls.add(
                tryCluster(
                    execCtx,
                    subset(requested, topics, version),
                    sender,
                    holder,
                    holder
                ).onErrorReturn(err -> unreachable(topics, err))
            )
        );

        return Single.zip(calls, responses -> answerInRequestOrder(requested, responses));
    }

    private static java.util.function.Supplier<KafkaFrame> subset(
        CreateTopicsRequestData requested,
        List<CreateTopicsRequestData.CreatableTopic> topics,
        short version
    ) {
        // Topic entries are copied before going into the new collection. A Kafka generated
        // collection keeps its links inside each element, and the request's own collection is
        // still walked later by answerInRequestOrder.
        final var subset = requested
            .duplicate()
            .setTopics(
                new CreateTopicsRequestData.CreatableTopicCollection(
                    topics.stream().map(CreateTopicsRequestData.CreatableTopic::duplicate).iterator()
                )
            );
        return () -> RouterFrames.buildGatewayRequestFrame(ApiKeys.CREATE_TOPICS, version, subset);
    }

    /**
     * Answers a slice whose backend could not be reached with a timeout or network error per
     * topic, so one unreachable backend does not fail the whole request.
     */
    private static CreateTopicsResponseData unreachable(
        List<CreateTopicsRequestData.CreatableTopic> topics,
        Throwable err
    ) {
        final var data = new CreateTopicsResponseData();
        // Only java.util.concurrent.TimeoutException maps to REQUEST_TIMED_OUT. Every other
        // failure, including other timeout types, becomes NETWORK_EXCEPTION.
        final var error =
            (err instanceof java.util.concurrent.TimeoutException
                    ? Errors.REQUEST_TIMED_OUT
                    : Errors.NETWORK_EXCEPTION).code();
        topics.forEach(topic ->
            data
                .topics()
                .add(
                    new CreateTopicsResponseData.CreatableTopicResult()
                        .setName(topic.name())
                        .setErrorCode(error)
                        .setErrorMessage("The backend holding it could not be reached")
                )
        );
        return data;
    }

    /**
     * The first answer for a topic wins, so the client sees one answer per name. A requested
     * topic no backend answered for gets {@code UNKNOWN_SERVER_ERROR}.
     */
    private static CreateTopicsResponseData answerInRequestOrder(
        CreateTopicsRequestData requested,
        Object[] responses
    ) {
        // Each name lands in exactly one slice, so collisions come only from a name requested
        // twice. In that case each entry gets the first result for that name.
        final Map<String, CreateTopicsResponseData.CreatableTopicResult> byName = new HashMap<>();
        // The largest throttle time among the backends is reported.
        int throttleTimeMs = 0;
        for (final Object response : responses) {
            final var data = (CreateTopicsResponseData) response;
            // For example, throttles of 0, 100 and 40 report 100.
            throttleTimeMs = Math.max(throttleTimeMs, data.throttleTimeMs());
            data
                .topics()
                .forEach(result ->
                    byName.putIfAbsent(result.name(), result)
                );
        }

        final var data = new CreateTopicsResponseData().setThrottleTimeMs(throttleTimeMs);
        for (final var topic : requested.topics()) {
            // Null when no backend response carried this name.
            final var result = byName.get(topic.name());
            data
                .topics()
                .add(
                    result != null
                        ? result.duplicate()
                        : new CreateTopicsResponseData.CreatableTopicResult()
                              .setName(topic.name())
                              .setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code())
                );
        }
        return data;
    }

    Single<CreateTopicsResponseData> tryCluster(
        KafkaExecutionContextInternal execCtx,
        KafkaFrame request,
        ClusterRequestSender sender,
        int clusterIndex
    ) {
        return tryCluster(execCtx, () -> request, sender, clusterIndex, clusterCount - 1);
    }

    /**
     * Sends the creation to the given cluster, then refreshes the metadata cache when topics were
     * created. If the send fails, the next cluster up to {@code lastCluster} is tried; the cause of
     * the last failure surfaces if all of them fail. {@code requests} builds the frame to send.
     */
    private Single<CreateTopicsResponseData> tryCluster(
        KafkaExecutionContextInternal execCtx,
        java.util.function.Supplier<KafkaFrame> requests,
        ClusterRequestSender sender,
        int clusterIndex,
        int lastCluster
    ) {
        // The supplier is called again on every attempt, so each fallback sends a newly built
        // frame. The single-frame overload above hands back the same frame each time.
        final var request = requests.get();
        final RequestHeader header = request.requestHeader();
        // Read from the frame being sent, which for a slice carries the original request's
        // validateOnly through duplicate().
        final boolean validateOnly = ((CreateTopicsRequest) request.requestBody()).data().validateOnly();

        return sender
            .send(clusterIndex, request)
            .flatMap(responseFrame -> {
                // The body is parsed against the header of the frame that was sent, so the sent
                // version decides how it is read.
                final CreateTopicsResponse response = (CreateTopicsResponse) responseFrame.responseBody(header);
                final var data = response.data();

                // Refresh cache.
                final List<String> created = data
                    .topics()
                    .stream()
                    .filter(topic -> Errors.forCode(topic.errorCode()) == Errors.NONE)
                    .map(CreateTopicsResponseData.CreatableTopicResult::name)
                    .toList();
                if (created.isEmpty()) {
                    return Single.just(data);
                }
                return metadataCacheService
                    .refreshAfterMutation(
                        // validateOnly creates nothing, so any snapshot will do.
                        validateOnly
                            ? st -> true
                            : MetadataCacheService.listing(created),
                        sender
                    )
                    .map((MetadataResponse ignored) -> data)
                    // The admin op already succeeded; a failed refresh costs only
                    // freshness, never the client's answer.
                    .onErrorReturn(err -> {
                        execCtx
                            .withLogger(log)
                            .debug(
                                "Post-CreateTopics metadata refresh failed: {}; client may see stale listTopics",
                                err.toString()
                            );
                        return data;
                    });
            })
            .onErrorResumeNext(err -> {
                // With clusterCount 3 starting at 0, clusters 0, 1 and 2 are tried in turn, then
                // the error from cluster 2 surfaces.
                final int next = clusterIndex + 1;
                if (next <= lastCluster) {
                    execCtx
                        .withLogger(log)
                        .warn(
                            "CreateTopics on cluster {} unreachable ({}); falling back to cluster {}",
                            clusterIndex,
                            err.toString(),
                            next
                        );
                    return tryCluster(execCtx, requests, sender, next, lastCluster);
                }
                execCtx
                    .withLogger(log)
                    .warn(
                        "CreateTopics failed on every backend it may go to (last error from cluster {}: {})",
                        clusterIndex,
                        err.toString()
                    );
                return Single.error(err);
            });
    }
}
