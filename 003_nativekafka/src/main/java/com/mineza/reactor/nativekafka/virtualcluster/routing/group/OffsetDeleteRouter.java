/*
 * Answers a Kafka OFFSET_DELETE request for a consumer group by splitting it across backend
 * clusters and returning a single merged reply to the client. handle drops topics that have no
 * name, then resolves the group's placement. A multiplexed group has its topics grouped by the
 * cluster that owns each topic, and a plain group sends every topic to one target cluster. Each
 * group of topics is rebuilt into a sub-request under the backend group id and sent through the
 * supplied sender in parallel. A failed or timed-out call is turned into per-partition
 * COORDINATOR_NOT_AVAILABLE results, and all results are combined by topic name in the order the
 * client asked for them.
 */
package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.OffsetDeleteRequestData;
import org.apache.kafka.common.message.OffsetDeleteResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.OffsetDeleteRequest;
import org.apache.kafka.common.requests.OffsetDeleteResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Shared OFFSET_DELETE handler:
 *
 * <ul>
 *   <li>multiplexed → one upstream call per cluster index with the subset of topics whose committed
 *       offset lives on that cluster (topic-name → cluster-index lookup)</li>
 *   <li>plain → single upstream call to the bound cluster</li>
 * </ul>
 *
 * <p>Per-cluster responses are merged by topic name.
 */
public class OffsetDeleteRouter {

    /**
     * Used only when a backend call fails, to record at debug level which cluster errored.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(OffsetDeleteRouter.class);

    /**
     * apiId, multiplexStore and groupClusterRouter are only handed to GroupPlacement.of, which
     * decides whether the group is multiplexed and which clusters it uses.
     */
    private final String apiId;
    private final GroupMultiplexStore multiplexStore;
    private final GroupClusterRouter groupClusterRouter;
    /**
     * Maps a topic name to the index of the cluster that holds its committed offsets; it is
     * consulted only for multiplexed groups.
     */
    private final TopicClusterIndexService topicClusterIndex;

    public OffsetDeleteRouter(
        final String apiId,
        final GroupMultiplexStore multiplexStore,
        final GroupClusterRouter groupClusterRouter,
        final TopicClusterIndexService topicClusterIndex
    ) {
        this.apiId = apiId;
        this.multiplexStore = multiplexStore;
        this.groupClusterRouter = groupClusterRouter;
        this.topicClusterIndex = topicClusterIndex;
    }

    /**
     * Completes once exactly one response frame has been written to client. boundCluster is passed
     * to the placement lookup and is not otherwise used here.
     */
    public Completable handle(
        final KafkaExecutionContextInternal execCtx,
        final KafkaServerSocket client,
        final KafkaFrame request,
        final ClusterRequestSender sender,
        final int boundCluster
    ) {
        final RequestHeader header = request.requestHeader();
        final OffsetDeleteRequest body = (OffsetDeleteRequest) request.requestBody();
        final String clientGroupId = body.data().groupId();
        final List<OffsetDeleteRequestData.OffsetDeleteRequestTopic> requested = extractTopics(body.data());
        // With no usable topics, the client gets an empty response with the default top-level
        // error, and no placement lookup or upstream call happens.
        if (requested.isEmpty()) {
            return RouterFrames.writeResponse(execCtx, client, header, new OffsetDeleteResponseData());
        }

        return GroupPlacement.of(
            clientGroupId,
            multiplexStore,
            apiId,
            groupClusterRouter,
            boundCluster
        ).flatMapCompletable(placement -> {
            final int[] multiplexClusters = placement.multiplexClusters();
            final boolean multiplexed = placement.multiplexed();
            // The TreeMap sends calls in ascending cluster-index order, which also fixes which
            // cluster's error becomes the top-level error. Each inner LinkedHashMap is keyed by
            // topic name, so a name repeated in the request is sent once, using its last
            // occurrence.
            final Map<Integer, LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic>>
                perCluster = new TreeMap<>();
            final List<OffsetDeleteResponseData.OffsetDeleteResponseTopic> unknownResults = new ArrayList<>();

            if (multiplexed) {
                final Set<Integer> multiplexClusterSet = new HashSet<>();
                for (int c : multiplexClusters) multiplexClusterSet.add(c);
                for (OffsetDeleteRequestData.OffsetDeleteRequestTopic topic : requested) {
                    final OptionalInt owning =
                        topicClusterIndex.getClusterIndex(Topic.byName(topic.name()));
                    // A topic is answered locally with UNKNOWN_TOPIC_OR_PARTITION and never sent
                    // upstream when the index has no entry for it or it lives outside the group's
                    // clusters. Example: multiplexClusters {0, 2} and a topic owned by cluster 1
                    // gives an unknown-topic result.
                    if (owning.isEmpty() || !multiplexClusterSet.contains(owning.getAsInt())) {
                        unknownResults.add(unknownTopicResult(topic));
                        continue;
                    }
                    perCluster.computeIfAbsent(owning.getAsInt(), k -> new LinkedHashMap<>())
                        .put(topic.name(), topic);
                }
            } else {
                // Plain groups skip the topic index entirely: every topic goes to the placement's
                // target in a single bucket.
                final int target = placement.target();
                final LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic> bucket = new LinkedHashMap<>();
                for (OffsetDeleteRequestData.OffsetDeleteRequestTopic topic : requested) {
                    bucket.put(topic.name(), topic);
                }
                perCluster.put(target, bucket);
            }

            // This is reachable only for multiplexed groups whose topics were all unknown. The
            // reply then carries just the locally built results and a NONE top-level error.
            if (perCluster.isEmpty()) {
                return RouterFrames.writeResponse(
                    execCtx,
                    client,
                    header,
                    buildResponse(requested, unknownResults, List.of(), Errors.NONE.code())
                );
            }

            final List<Single<OffsetDeleteResponseData>> calls = new ArrayList<>(perCluster.size());
            for (Map.Entry<Integer, LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic>> entry : perCluster.entrySet()) {
                final int clusterIndex = entry.getKey();
                final LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic> scope = entry.getValue();
                // Multiplexed groups are stored upstream under a per-cluster shadow group id,
                // while plain groups use the client's id unchanged.
                final String backendGroupId = multiplexed
                    ? ShadowNamer.groupId(clientGroupId, clusterIndex)
                    : clientGroupId;
                calls.add(forwardToCluster(execCtx, clusterIndex, backendGroupId, scope, header.apiVersion(), sender));
            }

            // zip keeps results in the same order as calls, so results follow cluster-index order.
            // Backend failures never fail zip, because forwardToCluster turns errors into a
            // result. Example: cluster 0 answers NONE and cluster 2 answers a non-zero code, so
            // the top-level error becomes cluster 2's code. A stamped failure sets no top-level
            // code.
            return Single.zip(calls, results -> {
                short topLevelError = Errors.NONE.code();
                List<OffsetDeleteResponseData> perClusterData = new ArrayList<>(results.length);
                for (Object obj : results) {
                    final OffsetDeleteResponseData data = (OffsetDeleteResponseData) obj;
                    if (data.errorCode() != Errors.NONE.code() && topLevelError == Errors.NONE.code()) {
                        topLevelError = data.errorCode();
                    }
                    perClusterData.add(data);
                }
                return buildResponse(requested, unknownResults, perClusterData, topLevelError);
            }).flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, header, merged));
        });
    }

    /**
     * Builds a new OFFSET_DELETE request that carries only topic names and partition indexes, sets
     * the backend group id, and serializes it at the client's API version.
     */
    private Single<OffsetDeleteResponseData> forwardToCluster(
        final KafkaExecutionContextInternal execCtx,
        final int clusterIndex,
        final String backendGroupId,
        final LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic> scope,
        final short apiVersion,
        final ClusterRequestSender sender
    ) {
        final OffsetDeleteRequestData.OffsetDeleteRequestTopicCollection topics =
            new OffsetDeleteRequestData.OffsetDeleteRequestTopicCollection();
        // New topic and partition objects are built so the outgoing request's collection holds
        // none of the client request's elements.
        for (OffsetDeleteRequestData.OffsetDeleteRequestTopic source : scope.values()) {
            final OffsetDeleteRequestData.OffsetDeleteRequestTopic copy =
                new OffsetDeleteRequestData.OffsetDeleteRequestTopic().setName(source.name());
            final List<OffsetDeleteRequestData.OffsetDeleteRequestPartition> partitions =
                new ArrayList<>(source.partitions().size());
            for (OffsetDeleteRequestData.OffsetDeleteRequestPartition p : source.partitions()) {
                partitions.add(
                    new OffsetDeleteRequestData.OffsetDeleteRequestPartition().setPartitionIndex(p.partitionIndex())
                );
            }
            copy.setPartitions(partitions);
            topics.add(copy);
        }
        final OffsetDeleteRequestData data =
            new OffsetDeleteRequestData().setGroupId(backendGroupId).setTopics(topics);
        final OffsetDeleteRequest sub =
            new OffsetDeleteRequest.Builder(data).build(apiVersion);

        // The header uses a gateway-internal correlation id. The same header is reused below to
        // decode the response at the matching API version.
        final RequestHeader subHeader = new RequestHeader(
            ApiKeys.OFFSET_DELETE,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        final KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(subHeader.data(), subHeader.headerVersion(), sub.data(), subHeader.apiVersion()))
        );

        // The timeout is bounded by VirtualClusterTimeouts.BACKEND_CALL. onErrorReturn covers that
        // timeout, send failures and a failed response cast alike, always yielding a per-partition
        // response.
        return sender
            .send(clusterIndex, frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                final OffsetDeleteResponse response = (OffsetDeleteResponse) responseFrame.responseBody(subHeader);
                return response.data();
            })
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, scope, err));
    }

    /**
     * Creates a response that echoes every requested topic and partition of this cluster's scope
     * with COORDINATOR_NOT_AVAILABLE. This lets the client still receive a status for each
     * partition when one cluster is unreachable.
     */
    private static OffsetDeleteResponseData stampClusterError(
        final KafkaExecutionContextInternal execCtx,
        final int clusterIndex,
        final LinkedHashMap<String, OffsetDeleteRequestData.OffsetDeleteRequestTopic> scope,
        final Throwable err
    ) {
        execCtx.withLogger(log).debug(
            "OffsetDelete fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per partition",
            clusterIndex,
            err.toString()
        );
        final OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection topics =
            new OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection();
        for (OffsetDeleteRequestData.OffsetDeleteRequestTopic source : scope.values()) {
            final OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection partitions =
                new OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection();
            for (OffsetDeleteRequestData.OffsetDeleteRequestPartition p : source.partitions()) {
                partitions.add(
                    new OffsetDeleteResponseData.OffsetDeleteResponsePartition()
                        .setPartitionIndex(p.partitionIndex())
                        .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                );
            }
            topics.add(
                new OffsetDeleteResponseData.OffsetDeleteResponseTopic()
                    .setName(source.name())
                    .setPartitions(partitions)
            );
        }
        return new OffsetDeleteResponseData().setTopics(topics);
    }

    /**
     * Merges local unknown-topic results and every cluster's results into one response.
     * putIfAbsent means the first entry seen for a name wins, and unknown results go in before
     * cluster results. The topics are then emitted in the client's request order.
     */
    private OffsetDeleteResponseData buildResponse(
        final List<OffsetDeleteRequestData.OffsetDeleteRequestTopic> requested,
        final List<OffsetDeleteResponseData.OffsetDeleteResponseTopic> unknownResults,
        final List<OffsetDeleteResponseData> perClusterData,
        final short topLevelError
    ) {
        final Map<String, OffsetDeleteResponseData.OffsetDeleteResponseTopic> byName = new HashMap<>();
        for (OffsetDeleteResponseData.OffsetDeleteResponseTopic unknown : unknownResults) {
            byName.putIfAbsent(unknown.name(), unknown);
        }
        for (OffsetDeleteResponseData data : perClusterData) {
            // A cluster response without a topic collection adds nothing, while the other
            // clusters' results still merge.
            if (data.topics() == null) continue;
            for (OffsetDeleteResponseData.OffsetDeleteResponseTopic topic : data.topics()) {
                byName.putIfAbsent(topic.name(), copyTopic(topic));
            }
        }

        final OffsetDeleteResponseData merged = new OffsetDeleteResponseData().setErrorCode(topLevelError);
        final OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection out =
            new OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection();
        for (OffsetDeleteRequestData.OffsetDeleteRequestTopic requestedTopic : requested) {
            // remove emits each name at most once, and topics that a backend returned but the
            // client never asked for are dropped. Example: requested [a, b, a] with byName {a, b}
            // gives [a, b], because the second lookup of a finds nothing.
            final OffsetDeleteResponseData.OffsetDeleteResponseTopic r = byName.remove(requestedTopic.name());
            if (r != null) out.add(r);
        }
        merged.setTopics(out);
        return merged;
    }

    /**
     * Echoes each requested partition index with UNKNOWN_TOPIC_OR_PARTITION. The topic name is
     * copied unchanged.
     */
    private static OffsetDeleteResponseData.OffsetDeleteResponseTopic unknownTopicResult(
        final OffsetDeleteRequestData.OffsetDeleteRequestTopic requestTopic
    ) {
        final OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection partitions =
            new OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection();
        for (OffsetDeleteRequestData.OffsetDeleteRequestPartition p : requestTopic.partitions()) {
            partitions.add(
                new OffsetDeleteResponseData.OffsetDeleteResponsePartition()
                    .setPartitionIndex(p.partitionIndex())
                    .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code())
            );
        }
        return new OffsetDeleteResponseData.OffsetDeleteResponseTopic()
            .setName(requestTopic.name())
            .setPartitions(partitions);
    }

    /**
     * Copies only the name, partition index and error code into new objects so the merged response
     * holds none of the backend response's elements. Any other partition fields are not carried
     * over.
     */
    private static OffsetDeleteResponseData.OffsetDeleteResponseTopic copyTopic(
        final OffsetDeleteResponseData.OffsetDeleteResponseTopic source
    ) {
        final OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection partitions =
            new OffsetDeleteResponseData.OffsetDeleteResponsePartitionCollection();
        for (OffsetDeleteResponseData.OffsetDeleteResponsePartition p : source.partitions()) {
            partitions.add(
                new OffsetDeleteResponseData.OffsetDeleteResponsePartition()
                    .setPartitionIndex(p.partitionIndex())
                    .setErrorCode(p.errorCode())
            );
        }
        return new OffsetDeleteResponseData.OffsetDeleteResponseTopic()
            .setName(source.name())
            .setPartitions(partitions);
    }

    /**
     * A null topic collection becomes an empty list. Topics with a null or empty name are dropped
     * silently, so they get no entry in the response.
     */
    private static List<OffsetDeleteRequestData.OffsetDeleteRequestTopic> extractTopics(
        final OffsetDeleteRequestData data
    ) {
        if (data.topics() == null) return List.of();
        final List<OffsetDeleteRequestData.OffsetDeleteRequestTopic> topics = new ArrayList<>(data.topics().size());
        for (OffsetDeleteRequestData.OffsetDeleteRequestTopic topic : data.topics()) {
            if (topic.name() == null || topic.name().isEmpty()) continue;
            topics.add(topic);
        }
        return topics;
    }
}
