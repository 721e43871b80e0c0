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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsRequestData;
import org.apache.kafka.common.message.DeleteTopicsRequestData.DeleteTopicState;
import org.apache.kafka.common.message.DeleteTopicsResponseData;
import org.apache.kafka.common.message.DeleteTopicsResponseData.DeletableTopicResult;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteTopicsRequest;
import org.apache.kafka.common.requests.DeleteTopicsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Reactive DeleteTopics handler: per-cluster fan-out + response merge.
 *
 * <p>After the backend calls, a metadata refresh is triggered through
 * {@link MetadataCacheService} with a "not-listing" predicate built from
 * the successfully deleted topic names.
 *
 * <p><b>Resolution.</b> {@code DeleteTopics} can carry UUIDs on v6+, so
 * user-supplied IDs survive unchanged when forwarding. Each requested
 * {@link Topic} carries both the name and the id when present, and is
 * bucketed by its resolved cluster.
 *
 * <p><b>Response merge.</b> Per-cluster responses are scatter-gathered
 * into a single response that follows the client's original ordering.
 * We index by name AND by UUID so a reply keyed by either half of the
 * identifier is matched against the client's request.
 *
 * <p><b>Mixed-version fan-out.</b> v0..v5 use {@code topic_names}, v6+
 * use {@code topics[].name + .topic_id}. See
 * {@link #buildSubRequest(List, short, int)} for the topicNames path,
 * which strips UUIDs.
 *
 * <p><b>Failure handling.</b>
 * <ul>
 *   <li>Per-cluster forward errors fan out as a
 *       {@code COORDINATOR_NOT_AVAILABLE} stamp covering every topic the
 *       dispatcher routed to that failed cluster.</li>
 *   <li>Topics that resolve to NO cluster (after one refresh) report
 *       {@code UNKNOWN_TOPIC_OR_PARTITION}.</li>
 * </ul>
 *
 * <p><b>Thread model.</b> State per request (parsed body, parsed topics,
 * scatter-gather closures, merged results) lives in method locals or the
 * returned rx-graph captures, NOT in shared mutable fields on {@code this}.
 */
public class DeleteTopicsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(DeleteTopicsRouter.class);

    private final TopicClusterIndexService topicClusterIndex;
    private final MetadataCacheService metadataCacheService;

    public DeleteTopicsRouter(
        TopicClusterIndexService topicClusterIndex,
        MetadataCacheService metadataCacheService
    ) {
        this.topicClusterIndex = topicClusterIndex;
        this.metadataCacheService = metadataCacheService;
    }

    /**
     * Read the parsed DeleteTopics request from {@code request}, fan out
     * per cluster, merge responses, refresh metadata when any topic was
     * deleted, write the merged response on {@code client}.
     *
     * <p>Subscribing the returned {@link Completable} executes the
     * pipeline.
     */
    public Completable handle(KafkaExecutionContextInternal execCtx, KafkaServerSocket client, KafkaFrame request, ClusterRequestSender sender) {
        RequestHeader clientHeader = request.requestHeader();
        DeleteTopicsRequest body = (DeleteTopicsRequest) request.requestBody();
        // Forwarded unchanged in every per-cluster sub-request. It is not split across clusters.
        final int timeoutMs = body.data().timeoutMs();

        // Extract topic identifiers as a single ordered list (preserves
        // request order so the response can be merged unambiguously while
        // keeping BOTH the user-supplied name AND the user-supplied UUID
        // when present -- needed for ID-only forwarding and unknown-topic
        // stamp emission).
        List<Topic> requested = extractTopics(body.data());

        // This also covers requests whose entries were all blank, because extractTopics drops
        // those.
        if (requested.isEmpty()) {
            // No topics in the request. Forward nothing; emit an empty
            // response so the client sees the standard "no work to do"
            // shape.
            return RouterFrames.writeResponse(execCtx, client, clientHeader, new DeleteTopicsResponseData());
        }

        // Resolve every topic to its current cluster. One refresh-and-retry
        // if any id is missing.
        return resolveWithRefresh(execCtx, requested, sender)
            .flatMap((Map<Topic, OptionalInt> clusterByTopic) -> dispatchAndMerge(
                execCtx,
                requested,
                clusterByTopic,
                timeoutMs,
                clientHeader,
                sender
            ))
            .flatMap(mergedResponse -> refreshAfterAnySuccess(execCtx, mergedResponse, sender))
            .flatMapCompletable(mergedResponse -> RouterFrames.writeResponse(execCtx, client, clientHeader, mergedResponse));
    }

    // ---- Resolution -----------------------------------------------------

    /**
     * Resolve every requested {@link Topic} to its cluster-id. If any
     * entry is still missing after the first pass, refresh metadata
     * once and retry. Topics still missing after the retry stay missing
     * (the response builder stamps {@code UNKNOWN_TOPIC_OR_PARTITION}
     * for them). Refresh failures degrade gracefully -- the first-pass
     * result is returned.
     *
     * <p>The returned map preserves the input ordering (LinkedHashMap).
     */
    private Single<Map<Topic, OptionalInt>> resolveWithRefresh(KafkaExecutionContextInternal execCtx, List<Topic> topics, ClusterRequestSender sender) {
        Map<Topic, OptionalInt> firstPass = lookupAll(topics);
        // The refresh is only paid for when some entry is unresolved.
        boolean anyMissing = firstPass.values().stream().anyMatch(OptionalInt::isEmpty);
        if (!anyMissing) {
            return Single.just(firstPass);
        }
        return metadataCacheService
            .refresh(sender)
            .map(ignored -> lookupAll(topics))
            .onErrorReturn(err -> {
                execCtx
                    .withLogger(log)
                    .debug("Metadata refresh during DeleteTopics resolution failed: {}; using stale cache", err.toString());
                return firstPass;
            });
    }

    private Map<Topic, OptionalInt> lookupAll(List<Topic> topics) {
        Map<Topic, OptionalInt> resolved = new LinkedHashMap<>();
        for (Topic topic : topics) {
            resolved.put(topic, topicClusterIndex.getClusterIndex(topic));
        }
        return resolved;
    }

    // ---- Per-cluster fan-out --------------------------------------------

    /**
     * Bucket resolved topics by cluster, build one {@link SubRequest}
     * per cluster, concurrent-map {@code sender.send}, zip, merge.
     *
     * <p>The zipper is ALWAYS {@link Single#zip(Iterable, io.reactivex.rxjava3.functions.Function)}
     * -- even when there is only one bucket, the merge step needs to
     * shape "topics not seen in any response" into the right result
     * code, which is easiest done at the combine site.
     */
    Single<DeleteTopicsResponseData> dispatchAndMerge(
        KafkaExecutionContextInternal execCtx,
        List<Topic> requested,
        Map<Topic, OptionalInt> clusterByTopic,
        int timeoutMs,
        RequestHeader clientHeader,
        ClusterRequestSender sender
    ) {
        // A TreeMap gives dispatch in ascending cluster-index order. The merge does not depend on
        // this order, because results are matched by key.
        Map<Integer, List<Topic>> perCluster = new TreeMap<>();
        // Pre-build "unknown topic" results for entries with no cluster
        // assignment so the merge step can emit them without a per-cluster
        // forward attempt.
        List<DeletableTopicResult> unknownResults = new ArrayList<>();
        for (Topic topic : requested) {
            OptionalInt cluster = clusterByTopic.get(topic);
            if (cluster.isPresent()) {
                // Within a bucket, topics keep their relative request order.
                perCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(topic);
                continue;
            }
            // Unresolved topics are kept out of every bucket and never sent to a backend.
            unknownResults.add(unknownTopicResult(topic));
        }

        // Skips the zip entirely, since there would be no calls to combine.
        if (perCluster.isEmpty()) {
            // Every topic is unknown -- emit an all-unknown response
            // without ever touching the network.
            DeleteTopicsResponseData data = new DeleteTopicsResponseData();
            data.responses().addAll(unknownResults);
            return Single.just(data);
        }

        List<Single<List<DeletableTopicResult>>> calls = new ArrayList<>(perCluster.size());
        for (Map.Entry<Integer, List<Topic>> entry : perCluster.entrySet()) {
            int clusterIndex = entry.getKey();
            List<Topic> topicsForCluster = entry.getValue();
            calls.add(forwardToCluster(execCtx, clusterIndex, topicsForCluster, clientHeader.apiVersion(), timeoutMs, sender));
        }

        // Every call in the list has its own onErrorReturn, so the zip never fails because of a
        // backend error or timeout. A failed cluster shows up as a bucket of
        // COORDINATOR_NOT_AVAILABLE results instead. The non-empty guard above matters because
        // RxJava's iterable zip signals NoSuchElementException on an empty source list.
        return Single.zip(
            calls,
            perClusterResults -> {
                // `perClusterResults` is `Object[]`, one result bucket per
                // cluster call.
                return mergeResults(requested, unknownResults, perClusterResults);
            }
        );
    }

    /**
     * Issue one DeleteTopics request to {@code clusterIndex} carrying
     * every topic that resolved to this cluster.
     * <ul>
     *   <li>Errors and timeouts fan out as a
     *       {@code COORDINATOR_NOT_AVAILABLE} stamp covering every
     *       topic the dispatcher routed to that cluster.</li>
     *   <li>Per-topic results are copied verbatim from the backend.</li>
     * </ul>
     */
    private Single<List<DeletableTopicResult>> forwardToCluster(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Topic> topics,
        short apiVersion,
        int timeoutMs,
        ClusterRequestSender sender
    ) {
        SubRequest sub = buildSubRequest(topics, apiVersion, timeoutMs);

        return sender
            .send(clusterIndex, sub.frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map((KafkaFrame responseFrame) -> {
                // The reply is parsed with the outbound header, so the sub-request's apiVersion
                // drives deserialization, not the client's correlation id.
                DeleteTopicsResponse response = (DeleteTopicsResponse) responseFrame.responseBody(sub.header);
                List<DeletableTopicResult> bucket = new ArrayList<>(response.data().responses().size());
                for (DeletableTopicResult source : response.data().responses()) {
                    // Only name, topicId, error code and message are carried into the merged
                    // response.
                    bucket.add(copyResult(source));
                }
                return bucket;
            })
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, topics, err));
    }

    /**
     * Fan a single cluster error out across every topic the dispatcher
     * routed to that cluster. Helper to keep the lambda inside
     * {@link #forwardToCluster} tight.
     */
    private static List<DeletableTopicResult> stampClusterError(KafkaExecutionContextInternal execCtx, int clusterIndex, List<Topic> topics, Throwable err) {
        execCtx
            .withLogger(log)
            .debug(
                "DeleteTopics fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per topic",
                clusterIndex,
                err.toString()
            );
        // One stamped result per routed topic, in the bucket's order.
        List<DeletableTopicResult> stamped = new ArrayList<>(topics.size());
        for (Topic topic : topics) {
            DeletableTopicResult result = new DeletableTopicResult();
            if (topic.hasName()) result.setName(topic.name());
            if (topic.hasId()) result.setTopicId(topic.id());
            // Both halves are set when known, so the merge can match this stamp by name or by id,
            // whichever the client sent.
            result.setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code());
            stamped.add(result);
        }
        return stamped;
    }

    /**
     * After a successful delete, refresh metadata so a subsequent
     * {@code listTopics} reflects reality. We pass a not-listing
     * predicate built from the successfully deleted topic names.
     * Refresh failures are logged and the merged response is returned
     * unchanged.
     *
     * <p>If NO topic was successfully deleted, skip the refresh.
     */
    private Single<DeleteTopicsResponseData> refreshAfterAnySuccess(
        KafkaExecutionContextInternal execCtx,
        DeleteTopicsResponseData merged,
        ClusterRequestSender sender
    ) {
        // A refresh is only worth its cost when at least one topic was actually removed.
        boolean anyDeleted = merged.responses().stream().anyMatch(r -> Errors.forCode(r.errorCode()) == Errors.NONE);
        if (!anyDeleted) {
            return Single.just(merged);
        }
        // Build the not-listing predicate from successful deletions only.
        List<String> deleted = merged
            .responses()
            .stream()
            .filter(r -> Errors.forCode(r.errorCode()) == Errors.NONE && r.name() != null)
            .map(DeletableTopicResult::name)
            .toList();
        return metadataCacheService
            .refreshAfterMutation(MetadataCacheService.notListing(deleted), sender)
            .map(ignored -> merged)
            .onErrorReturn(err -> {
                execCtx.withLogger(log).debug("Post-DeleteTopics metadata refresh failed: {}; client may see stale listTopics", err.toString());
                return merged;
            });
    }

    // ---- Sub-request build (DeleteTopics-specific) ----------------------

    private SubRequest buildSubRequest(List<Topic> topics, short apiVersion, int timeoutMs) {
        DeleteTopicsRequestData data = new DeleteTopicsRequestData().setTimeoutMs(timeoutMs);

        // Version 6 is the boundary between the topics[] shape and the topic_names shape.
        if (apiVersion >= 6) {
            List<DeleteTopicState> states = new ArrayList<>(topics.size());
            for (Topic topic : topics) {
                DeleteTopicState state = new DeleteTopicState();
                if (topic.hasName()) state.setName(topic.name());
                if (topic.hasId()) state.setTopicId(topic.id());
                states.add(state);
            }
            data.setTopics(states);
        } else {
            // v0..v5 use the legacy topic-names-only wire shape. UUIDs
            // are stripped at this version boundary -- the v0..v5 schema
            // cannot carry a topic_id field, so any UUID-only entry
            // contributes nothing to the wire.
            List<String> names = new ArrayList<>(topics.size());
            for (Topic topic : topics) {
                // Entries without a name are dropped on this path. If every topic in a bucket is
                // ID-only, the sub-request carries an empty name list. Those topics then find no
                // match in the merge and come back as UNKNOWN_TOPIC_OR_PARTITION.
                if (topic.hasName()) names.add(topic.name());
            }
            data.setTopicNames(names);
        }

        DeleteTopicsRequest request = new DeleteTopicsRequest.Builder(data).build(apiVersion);
        RequestHeader header = new RequestHeader(
            ApiKeys.DELETE_TOPICS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion()))
        );
        return new SubRequest(frame, header);
    }

    // ---- Response merge -------------------------------------------------

    /**
     * Merge per-cluster result buckets into a single
     * {@link DeleteTopicsResponseData}. Order matches the client's
     * original request. The merge keys on EITHER the user-supplied
     * name OR the user-supplied topic_id (whichever was set on the
     * original request) so that a backend response keyed by either
     * half of the identifier matches.
     */
    private DeleteTopicsResponseData mergeResults(List<Topic> requested, List<DeletableTopicResult> unknownResults, Object[] perClusterResults) {
        // Index every per-cluster result by BOTH the name and the
        // topic_id when present. The merge loop probes with either key
        // depending on what the client originally sent.
        Map<String, DeletableTopicResult> byName = new HashMap<>();
        Map<Uuid, DeletableTopicResult> byId = new HashMap<>();
        // Unknown results are indexed before backend buckets, and indexResult uses putIfAbsent. So
        // for any key the first indexed result wins, and later duplicates from other buckets are
        // ignored.
        for (DeletableTopicResult unknown : unknownResults) {
            indexResult(byName, byId, unknown);
        }
        for (Object obj : perClusterResults) {
            @SuppressWarnings("unchecked")
            List<DeletableTopicResult> bucket = (List<DeletableTopicResult>) obj;
            for (DeletableTopicResult result : bucket) {
                indexResult(byName, byId, result);
            }
        }

        DeleteTopicsResponseData data = new DeleteTopicsResponseData();
        DeleteTopicsResponseData.DeletableTopicResultCollection responses = data.responses();

        // The merge handles three response shapes:
        //
        //   (a) Normal: backend echoed name + topic_id; both keys land in
        //       the byName/byId maps and the request-side lookup succeeds.
        //   (b) v6+ ID-only request: client supplied topic_id only, the
        //       wire's name field is null/empty. The byId fallback
        //       covers this.
        //   (c) Name-only request (v6+ or v0..v5): the byName lookup
        //       covers this.
        //
        // Anything still unmatched is reported as an unknown topic.
        Set<DeletableTopicResult> emitted = new LinkedHashSet<>();
        for (Topic topic : requested) {
            DeletableTopicResult result = null;
            // The name is probed first and the id is only a fallback. An entry carrying both
            // halves therefore matches a result by name even if that result's topic_id differs.
            if (topic.hasName()) result = byName.get(topic.name());
            if (result == null && topic.hasId()) result = byId.get(topic.id());
            // This builds a fresh unknown result rather than reusing one from unknownResults. It
            // covers backend replies that match neither half of the identifier.
            if (result == null) result = unknownTopicResult(topic);
            // Dedupe so repeated names or topic ids don't emit the same
            // result multiple times.
            if (emitted.add(result)) {
                // Appended in request order, which gives the client's ordering in the merged
                // response.
                responses.add(result);
            }
        }
        return data;
    }

    private static void indexResult(
        Map<String, DeletableTopicResult> byName,
        Map<Uuid, DeletableTopicResult> byId,
        DeletableTopicResult result
    ) {
        String name = result.name();
        // An empty name or a ZERO_UUID is treated as absent. This is the same rule extractTopics
        // applies, so request-side and response-side keys agree.
        if (name != null && !name.isEmpty()) {
            byName.putIfAbsent(name, result);
        }
        Uuid id = result.topicId();
        if (id != null && !Uuid.ZERO_UUID.equals(id)) {
            byId.putIfAbsent(id, result);
        }
    }

    /**
     * Builds a fresh result object, so the merged collection does not share instances with the
     * parsed backend response.
     */
    private static DeletableTopicResult copyResult(DeletableTopicResult source) {
        return new DeletableTopicResult()
            .setName(source.name())
            .setTopicId(source.topicId())
            .setErrorCode(source.errorCode())
            .setErrorMessage(source.errorMessage());
    }

    /**
     * Both halves are echoed when known, so the client can match the result against its own
     * request.
     */
    private static DeletableTopicResult unknownTopicResult(Topic topic) {
        DeletableTopicResult result = new DeletableTopicResult();
        if (topic.hasName()) result.setName(topic.name());
        if (topic.hasId()) result.setTopicId(topic.id());
        result.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
        return result;
    }

    /**
     * Extract the requested topic identifiers as an ordered {@link Topic}
     * list. Preserves request order (critical for response merge) and
     * captures BOTH halves of the identifier when the client supplied
     * them -- needed for ID-only forwarding and unknown-topic stamp
     * emission.
     *
     * <p>For each v6+ {@code topics[]} entry that has at least one
     * non-zero half, emit a {@link Topic}. {@code topicNames} entries
     * become name-only entries.
     */
    private static List<Topic> extractTopics(DeleteTopicsRequestData data) {
        List<Topic> topics = new ArrayList<>();
        if (data.topics() != null) {
            for (DeleteTopicState state : data.topics()) {
                Uuid id = state.topicId();
                String name = state.name();
                // ZERO_UUID is the wire value for "no id" in v6+ topics[] entries.
                boolean hasId = id != null && !Uuid.ZERO_UUID.equals(id);
                boolean hasName = name != null && !name.isEmpty();
                if (hasId || hasName) {
                    // An entry with neither a name nor an id produces no Topic, and so gets no
                    // result in the response.
                    topics.add(new Topic(hasId ? id : null, hasName ? name : null));
                }
            }
        }
        // Both fields are read. topics[] entries come first, then topicNames, and that combined
        // order is the response order.
        if (data.topicNames() != null) {
            for (String name : data.topicNames()) {
                if (name != null && !name.isEmpty()) {
                    topics.add(Topic.byName(name));
                }
            }
        }
        return topics;
    }

    /**
     * Pair of the outbound frame + its outbound header. The header is
     * used at response-parse time for version-aware deserialization;
     * the frame is what the sender routes to the broker.
     */
    private record SubRequest(KafkaFrame frame, RequestHeader header) {}
}
