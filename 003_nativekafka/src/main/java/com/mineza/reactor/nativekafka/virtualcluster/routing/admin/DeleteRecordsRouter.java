/*
 * Routes a Kafka DeleteRecords request across several backend clusters and returns one response to
 * the client. handle resolves each named topic to a cluster index through
 * TopicClusterIndexService, refreshing the metadata cache once if any topic is unresolved.
 * dispatchAndMerge groups topics by cluster and sends each cluster a rebuilt sub-request through
 * ClusterRequestSender. It answers unresolved topics locally with UNKNOWN_TOPIC_OR_PARTITION.
 * buildResponse then reassembles the per-cluster results in the client's topic order. Backend
 * failures and timeouts are turned into per-partition COORDINATOR_NOT_AVAILABLE results, so one
 * failing cluster does not fail the whole response.
 */
package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.DeleteRecordsRequestData;
import org.apache.kafka.common.message.DeleteRecordsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteRecordsRequest;
import org.apache.kafka.common.requests.DeleteRecordsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Custom handler for {@link ApiKeys#DELETE_RECORDS}. Deletes records up to
 * a given offset per partition. Routes to clusters by topic name
 * ({@link TopicClusterIndexService}), fans the request out per cluster and
 * merges the per-partition results back in request order.
 */
public class DeleteRecordsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(DeleteRecordsRouter.class);

    /**
     * Topic-to-cluster lookup consulted by lookupAll on both the first pass and the post-refresh
     * pass.
     */
    private final TopicClusterIndexService topicClusterIndex;
    /**
     * Used only when the first lookup leaves a topic unresolved; its refresh result is ignored and
     * the index is queried again afterwards.
     */
    private final MetadataCacheService metadataCacheService;

    public DeleteRecordsRouter(TopicClusterIndexService topicClusterIndex, MetadataCacheService metadataCacheService) {
        this.topicClusterIndex = topicClusterIndex;
        this.metadataCacheService = metadataCacheService;
    }

    /**
     * Runs in three stages: resolve clusters, fan out and merge, then write the merged body back
     * to the client using the client's own request header.
     */
    public Completable handle(KafkaExecutionContextInternal execCtx, KafkaServerSocket client, KafkaFrame request, ClusterRequestSender sender) {
        var clientHeader = request.requestHeader();
        var body = (DeleteRecordsRequest) request.requestBody();
        // The client's timeout is copied unchanged into every per-cluster sub-request; the gateway
        // applies its own backend timeout separately in forwardToCluster.
        int timeoutMs = body.data().timeoutMs();
        // Topics with null or empty names are dropped here, so they never appear in the response
        // at all.
        List<DeleteRecordsRequestData.DeleteRecordsTopic> requested = extractTopics(body.data());
        // With nothing left to route, an empty response is written without any metadata refresh or
        // backend call.
        if (requested.isEmpty()) {
            return RouterFrames.writeResponse(execCtx, client, clientHeader, new DeleteRecordsResponseData());
        }
        return resolveWithRefresh(execCtx, requested, sender)
            .flatMap(clusterByTopic ->
                dispatchAndMerge(execCtx, requested, clusterByTopic, timeoutMs, clientHeader, sender)
            )
            .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, clientHeader, merged));
    }

    /**
     * Resolve topic → cluster index. If any topic is missing from the cache,
     * run a metadata refresh and look the topics up again; if the refresh
     * errors, fall back to the first lookup.
     */
    private Single<Map<String, java.util.OptionalInt>> resolveWithRefresh(
        KafkaExecutionContextInternal execCtx,
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics,
        ClusterRequestSender sender
    ) {
        // Keyed by topic name, so a name requested twice maps to a single lookup entry.
        Map<String, java.util.OptionalInt> firstPass = lookupAll(topics);
        boolean anyMissing = firstPass.values().stream().anyMatch(java.util.OptionalInt::isEmpty);
        if (!anyMissing) {
            return Single.just(firstPass);
        }
        // Only one refresh is attempted; topics still missing after it stay empty and are later
        // answered as unknown.
        return metadataCacheService
            .refresh(sender)
            .map(ignored -> lookupAll(topics))
            .onErrorReturn(err -> {
                execCtx.withLogger(log).debug("Metadata refresh during DeleteRecords resolution failed: {}; using stale cache", err.toString());
                return firstPass;
            });
    }

    private Map<String, java.util.OptionalInt> lookupAll(List<DeleteRecordsRequestData.DeleteRecordsTopic> topics) {
        Map<String, java.util.OptionalInt> resolved = new java.util.LinkedHashMap<>();
        for (var t : topics) {
            resolved.put(t.name(), topicClusterIndex.getClusterIndex(Topic.byName(t.name())));
        }
        return resolved;
    }

    /**
     * Example: a→1, b→0, c unresolved gives perCluster {0:[b], 1:[a]} and unknownResults [c]. Two
     * sub-requests are sent and the response lists a, b, c in request order.
     */
    private Single<DeleteRecordsResponseData> dispatchAndMerge(
        KafkaExecutionContextInternal execCtx,
        List<DeleteRecordsRequestData.DeleteRecordsTopic> requested,
        Map<String, java.util.OptionalInt> clusterByTopic,
        int timeoutMs,
        RequestHeader clientHeader,
        ClusterRequestSender sender
    ) {
        // Bucket by cluster. Topics whose cluster couldn't be resolved
        // are surfaced per-partition as UNKNOWN_TOPIC_OR_PARTITION
        // without ever being sent to a backend.
        java.util.Map<Integer, List<DeleteRecordsRequestData.DeleteRecordsTopic>> perCluster = new java.util.TreeMap<>();
        List<DeleteRecordsResponseData.DeleteRecordsTopicResult> unknownResults = new ArrayList<>();
        for (var topic : requested) {
            var idx = clusterByTopic.get(topic.name());
            if (idx.isPresent()) {
                perCluster.computeIfAbsent(idx.getAsInt(), k -> new ArrayList<>()).add(topic);
            } else {
                unknownResults.add(unknownTopicResult(topic));
            }
        }
        // Reached when every topic is unresolved; no sender call is made.
        if (perCluster.isEmpty()) {
            // Every topic was unknown — synthesise the response locally.
            return Single.just(buildResponse(requested, unknownResults, List.of()));
        }
        List<Single<List<DeleteRecordsResponseData.DeleteRecordsTopicResult>>> calls = new ArrayList<>(perCluster.size());
        for (var entry : perCluster.entrySet()) {
            int clusterIndex = entry.getKey();
            var topicsForCluster = entry.getValue();
            calls.add(forwardToCluster(execCtx, clusterIndex, topicsForCluster, clientHeader.apiVersion(), timeoutMs, sender));
        }
        // zip waits for every cluster call. Each call substitutes stamped errors for failures, so
        // a single cluster cannot abort the merge.
        return Single.zip(
            calls,
            perClusterResults -> {
                List<List<DeleteRecordsResponseData.DeleteRecordsTopicResult>> buckets = new ArrayList<>(perClusterResults.length);
                for (var r : perClusterResults) {
                    // The zip combiner receives an Object[], so each element is cast back to the
                    // list type that forwardToCluster produces.
                    @SuppressWarnings("unchecked")
                    var bucket = (List<DeleteRecordsResponseData.DeleteRecordsTopicResult>) r;
                    buckets.add(bucket);
                }
                return buildResponse(requested, unknownResults, buckets);
            }
        );
    }

    /**
     * Result is either the backend's topic results, copied, or a synthetic error result covering
     * every partition this cluster was asked to delete.
     */
    private Single<List<DeleteRecordsResponseData.DeleteRecordsTopicResult>> forwardToCluster(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics,
        short apiVersion,
        int timeoutMs,
        ClusterRequestSender sender
    ) {
        var subRequest = buildSubRequest(topics, apiVersion, timeoutMs);
        return sender
            .send(clusterIndex, subRequest.frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                // The backend frame is decoded against the header the sub-request was sent with,
                // not the client's header.
                var response = (DeleteRecordsResponse) responseFrame.responseBody(subRequest.header);
                // Results are rebuilt into fresh objects so the merged response holds nothing from
                // the backend response.
                List<DeleteRecordsResponseData.DeleteRecordsTopicResult> detached = new ArrayList<>(response.data().topics().size());
                for (var source : response.data().topics()) {
                    detached.add(copyResult(source));
                }
                return detached;
            })
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, topics, err));
    }

    /**
     * Every requested partition gets INVALID_LOW_WATERMARK with COORDINATOR_NOT_AVAILABLE,
     * whatever the actual error was. Example: topic t with partitions 0 and 3 yields two error
     * entries.
     */
    private static List<DeleteRecordsResponseData.DeleteRecordsTopicResult> stampClusterError(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics,
        Throwable err
    ) {
        execCtx
            .withLogger(log)
            .debug(
                "DeleteRecords fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per partition",
                clusterIndex,
                err.toString()
            );
        List<DeleteRecordsResponseData.DeleteRecordsTopicResult> stamped = new ArrayList<>(topics.size());
        for (var topic : topics) {
            var partitions = new DeleteRecordsResponseData.DeleteRecordsPartitionResultCollection(topic.partitions().size());
            for (var partition : topic.partitions()) {
                partitions.add(
                    new DeleteRecordsResponseData.DeleteRecordsPartitionResult()
                        .setPartitionIndex(partition.partitionIndex())
                        .setLowWatermark(DeleteRecordsResponse.INVALID_LOW_WATERMARK)
                        .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                );
            }
            stamped.add(
                new DeleteRecordsResponseData.DeleteRecordsTopicResult()
                    .setName(topic.name())
                    .setPartitions(partitions)
            );
        }
        return stamped;
    }

    /**
     * Encodes the sub-request with the client's API version so the backend response matches the
     * version the client will receive.
     */
    private SubRequest buildSubRequest(
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics,
        short apiVersion,
        int timeoutMs
    ) {
        // Copy the topics so the sub-request shares no state with the client request.
        List<DeleteRecordsRequestData.DeleteRecordsTopic> copies = new ArrayList<>(topics.size());
        for (var source : topics) {
            var copy = new DeleteRecordsRequestData.DeleteRecordsTopic();
            copy.setName(source.name());
            List<DeleteRecordsRequestData.DeleteRecordsPartition> partitionsCopy = new ArrayList<>(source.partitions().size());
            for (var partition : source.partitions()) {
                partitionsCopy.add(
                    new DeleteRecordsRequestData.DeleteRecordsPartition()
                        .setPartitionIndex(partition.partitionIndex())
                        .setOffset(partition.offset())
                );
            }
            copy.setPartitions(partitionsCopy);
            copies.add(copy);
        }
        // Only the timeout and the copied topics are set; any other field takes its default.
        var data = new org.apache.kafka.common.message.DeleteRecordsRequestData().setTimeoutMs(timeoutMs);
        data.setTopics(copies);
        var sub = new DeleteRecordsRequest.Builder(data).build(apiVersion);
        // Uses a fixed client id and a gateway-generated correlation id rather than the client's,
        // so backend replies are tied to this sub-request.
        var header = new RequestHeader(
            ApiKeys.DELETE_RECORDS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        // Header and body are serialized together into one buffer wrapped as a frame ready for the
        // sender.
        var frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), sub.data(), header.apiVersion()))
        );
        return new SubRequest(frame, header);
    }

    /**
     * Builds one result per requested topic entry, in the client's order, from unknown results and
     * per-cluster buckets.
     */
    private DeleteRecordsResponseData buildResponse(
        List<DeleteRecordsRequestData.DeleteRecordsTopic> requested,
        List<DeleteRecordsResponseData.DeleteRecordsTopicResult> unknownResults,
        List<List<DeleteRecordsResponseData.DeleteRecordsTopicResult>> perClusterResults
    ) {
        java.util.Map<String, DeleteRecordsResponseData.DeleteRecordsTopicResult> byName = new java.util.HashMap<>();
        for (var u : unknownResults) {
            if (u.name() != null && !u.name().isEmpty()) {
                // putIfAbsent keeps the first result for a name, so unknown results take
                // precedence, then buckets in ascending cluster order.
                byName.putIfAbsent(u.name(), u);
            }
        }
        for (var bucket : perClusterResults) {
            for (var r : bucket) {
                if (r.name() != null && !r.name().isEmpty()) {
                    byName.putIfAbsent(r.name(), r);
                }
            }
        }
        var data = new DeleteRecordsResponseData();
        for (var topic : requested) {
            // remove consumes the entry. If a name appears twice in the request, the first
            // occurrence gets the real result and the second falls through to an unknown result.
            var result = byName.remove(topic.name());
            if (result == null) {
                // Covers topics a backend omitted from its reply; backend results for topics the
                // client never requested are simply not emitted.
                result = unknownTopicResult(topic);
            }
            data.topics().add(result);
        }
        return data;
    }

    /**
     * Mirrors each requested partition index with INVALID_LOW_WATERMARK and
     * UNKNOWN_TOPIC_OR_PARTITION, so the client sees a result for every partition it asked about.
     */
    private static DeleteRecordsResponseData.DeleteRecordsTopicResult unknownTopicResult(DeleteRecordsRequestData.DeleteRecordsTopic topic) {
        var partitions = new DeleteRecordsResponseData.DeleteRecordsPartitionResultCollection(topic.partitions().size());
        for (var partition : topic.partitions()) {
            partitions.add(
                new DeleteRecordsResponseData.DeleteRecordsPartitionResult()
                    .setPartitionIndex(partition.partitionIndex())
                    .setLowWatermark(DeleteRecordsResponse.INVALID_LOW_WATERMARK)
                    .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code())
            );
        }
        return new DeleteRecordsResponseData.DeleteRecordsTopicResult().setName(topic.name()).setPartitions(partitions);
    }

    /**
     * Copies only the partition index, low watermark and error code of each partition; any other
     * field of the source is not carried over.
     */
    private static DeleteRecordsResponseData.DeleteRecordsTopicResult copyResult(
        DeleteRecordsResponseData.DeleteRecordsTopicResult source
    ) {
        var partitions = new DeleteRecordsResponseData.DeleteRecordsPartitionResultCollection(source.partitions().size());
        for (var partition : source.partitions()) {
            partitions.add(
                new DeleteRecordsResponseData.DeleteRecordsPartitionResult()
                    .setPartitionIndex(partition.partitionIndex())
                    .setLowWatermark(partition.lowWatermark())
                    .setErrorCode(partition.errorCode())
            );
        }
        return new DeleteRecordsResponseData.DeleteRecordsTopicResult().setName(source.name()).setPartitions(partitions);
    }

    /**
     * A null topic list yields an empty list, which handle answers with an empty response.
     */
    private static List<DeleteRecordsRequestData.DeleteRecordsTopic> extractTopics(DeleteRecordsRequestData data) {
        if (data.topics() == null) {
            return List.of();
        }
        List<DeleteRecordsRequestData.DeleteRecordsTopic> topics = new ArrayList<>(data.topics().size());
        for (var t : data.topics()) {
            if (t.name() != null && !t.name().isEmpty()) {
                topics.add(t);
            }
        }
        return topics;
    }

    /**
     * Keeps the frame and the header it was encoded with together, since the header is needed
     * later to decode the backend response.
     */
    private record SubRequest(KafkaFrame frame, RequestHeader header) {}
}
