/*
 * Routes Kafka AlterConfigs and IncrementalAlterConfigs requests from one client across several
 * backend clusters and answers with a single merged response. Each requested resource is resolved
 * to a cluster index and a backend-side name through the resolver, with at most one metadata cache
 * refresh when a topic is unknown. Resources are grouped by cluster, and one rewritten sub-request
 * per cluster is sent in parallel with a timeout. Per-resource answers are mapped back to the
 * names the client used and returned in the client's request order. The two API variants follow
 * the same steps through parallel methods that differ only in their message types.
 */
package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.ConfigResourceResolver;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.AlterConfigsRequestData;
import org.apache.kafka.common.message.AlterConfigsResponseData;
import org.apache.kafka.common.message.IncrementalAlterConfigsRequestData;
import org.apache.kafka.common.message.IncrementalAlterConfigsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AlterConfigsRequest;
import org.apache.kafka.common.requests.AlterConfigsResponse;
import org.apache.kafka.common.requests.IncrementalAlterConfigsRequest;
import org.apache.kafka.common.requests.IncrementalAlterConfigsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Handles both config-altering APIs with one resolve, dispatch and merge pipeline; the resolver
 * and metadata cache are shared with other code, and this class keeps no per-request state in
 * fields.
 */
public class AlterConfigsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(AlterConfigsRouter.class);

    /**
     * Maps a resource type and client-visible name to a Resolution: either a failure, a target
     * cluster index, or neither, plus the name to send to the backend.
     */
    private final ConfigResourceResolver resolver;
    /**
     * Only used to refresh metadata when a TOPIC resource cannot be placed on any cluster.
     */
    private final MetadataCacheService metadataCacheService;

    public AlterConfigsRouter(ConfigResourceResolver resolver, MetadataCacheService metadataCacheService) {
        this.resolver = resolver;
        this.metadataCacheService = metadataCacheService;
    }

    /**
     * Entry point for legacy AlterConfigs; the returned Completable completes once the merged
     * response has been written to the client socket, so nothing happens until it is subscribed.
     */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        RequestHeader clientHeader = request.requestHeader();
        AlterConfigsRequest body = (AlterConfigsRequest) request.requestBody();
        AlterConfigsRequestData data = body.data();
        AlterConfigsRequestData.AlterConfigsResourceCollection requestedCol = data.resources();
        // Copies the collection into an index-addressable list; positions in this list are the
        // indices that tie each resource to its Resolution and to its slot in the merged response.
        List<AlterConfigsRequestData.AlterConfigsResource> requested = requestedCol == null
            ? List.of()
            : new ArrayList<>(requestedCol);
        // An empty or absent resource list is answered with an empty response without resolving
        // anything or contacting any cluster.
        if (requested.isEmpty()) {
            return writeAlterResponse(execCtx, client, clientHeader, new AlterConfigsResponseData());
        }

        // Resolve, then dispatch per cluster, then write; validateOnly is passed unchanged to
        // every backend sub-request.
        return resolveWithRefresh(execCtx, requested, AlterConfigsRequestData.AlterConfigsResource::resourceType, this::resourceName, sender)
            .flatMap(resolved ->
                dispatchAlter(execCtx, requested, resolved, data.validateOnly(), clientHeader, sender)
            )
            .flatMapCompletable(merged ->
                writeAlterResponse(execCtx, client, clientHeader, merged)
            );
    }

    /**
     * Entry point for IncrementalAlterConfigs; mirrors handle step for step, with the incremental
     * request and response message types.
     */
    public Completable handleIncremental(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        RequestHeader clientHeader = request.requestHeader();
        IncrementalAlterConfigsRequest body = (IncrementalAlterConfigsRequest) request.requestBody();
        IncrementalAlterConfigsRequestData data = body.data();
        IncrementalAlterConfigsRequestData.AlterConfigsResourceCollection requestedCol = data.resources();
        List<IncrementalAlterConfigsRequestData.AlterConfigsResource> requested = requestedCol == null
            ? List.of()
            : new ArrayList<>(requestedCol);
        if (requested.isEmpty()) {
            return writeIncrementalResponse(execCtx, client, clientHeader, new IncrementalAlterConfigsResponseData());
        }

        return resolveWithRefresh(
            execCtx,
            requested,
            IncrementalAlterConfigsRequestData.AlterConfigsResource::resourceType,
            this::resourceName,
            sender
        )
            .flatMap(resolved ->
                dispatchIncremental(execCtx, requested, resolved, data.validateOnly(), clientHeader, sender)
            )
            .flatMapCompletable(merged ->
                writeIncrementalResponse(execCtx, client, clientHeader, merged)
            );
    }

    /**
     * Overloads that give resolveWithRefresh a name extractor for each request type through one
     * method reference.
     */
    private String resourceName(AlterConfigsRequestData.AlterConfigsResource r) {
        return r.resourceName();
    }

    private String resourceName(IncrementalAlterConfigsRequestData.AlterConfigsResource r) {
        return r.resourceName();
    }

    /**
     * Resolve resources against the cached metadata; if any TOPIC resource is
     * a cache miss, do a single refresh and resolve again (one round-trip,
     * not a loop).
     *
     * <p>Errors from the refresh fall through: the first-pass resolutions
     * stand; topics still missing after that are answered with
     * UNKNOWN_TOPIC_OR_PARTITION.
     */
    private <R> Single<List<ConfigResourceResolver.Resolution>> resolveWithRefresh(
        KafkaExecutionContextInternal execCtx,
        List<R> requested,
        java.util.function.ToIntFunction<R> typeFn,
        java.util.function.Function<R, String> nameFn,
        ClusterRequestSender sender
    ) {
        // The first pass uses only cached metadata; it is kept as the fallback result if the
        // refresh fails.
        List<ConfigResourceResolver.Resolution> firstPass = resolveAll(requested, typeFn, nameFn);
        // Only an unplaced TOPIC triggers a refresh; an unplaced broker or other resource type is
        // reported as-is without one.
        boolean topicMiss = anyTopicMiss(requested, firstPass, typeFn);
        if (!topicMiss) {
            return Single.just(firstPass);
        }
        // After a successful refresh, every resource is resolved again, not only the missing
        // topics, so a resource that was already placed may move to a different cluster if the
        // refreshed metadata now says so.
        return metadataCacheService
            .refresh(sender)
            .map(ignored -> resolveAll(requested, typeFn, nameFn))
            .onErrorReturn(err -> {
                execCtx
                    .withLogger(log)
                    .debug("Metadata refresh during AlterConfigs resolution failed: {}; using stale cache", err.toString());
                // Returning the stale first pass keeps the pipeline from failing, so the client
                // still gets one response entry per resource.
                return firstPass;
            });
    }

    /**
     * Produces a list parallel to requested: element i is the Resolution of resource i.
     */
    private <R> List<ConfigResourceResolver.Resolution> resolveAll(
        List<R> requested,
        java.util.function.ToIntFunction<R> typeFn,
        java.util.function.Function<R, String> nameFn
    ) {
        List<ConfigResourceResolver.Resolution> resolutions = new ArrayList<>(requested.size());
        for (R r : requested) {
            // Kafka carries resource types as bytes; the ToIntFunction widens them, so they are
            // narrowed back before reaching the resolver.
            resolutions.add(resolver.resolve((byte) typeFn.applyAsInt(r), nameFn.apply(r)));
        }
        return resolutions;
    }

    /**
     * Relies on resolutions having the same length and order as requested, which resolveAll
     * guarantees.
     */
    private <R> boolean anyTopicMiss(
        List<R> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        java.util.function.ToIntFunction<R> typeFn
    ) {
        for (int i = 0; i < requested.size(); i++) {
            ConfigResourceResolver.Resolution res = resolutions.get(i);
            // A resolver failure counts as a final answer, not as a miss, so it never triggers a
            // refresh.
            if (res.failure() == null && res.targetCluster().isEmpty() && typeFn.applyAsInt(requested.get(i)) == ConfigResource.Type.TOPIC.id()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the resolved resources into local error answers and per-cluster index lists, fans out
     * one call per cluster, and merges everything back. Example: requested [t1 to cluster 1, b0 to
     * cluster 0, t2 unplaced] gives perCluster {0:[1], 1:[0]} and synthesized {t2:
     * UNKNOWN_TOPIC_OR_PARTITION}, so two backend calls are made.
     */
    private Single<AlterConfigsResponseData> dispatchAlter(
        KafkaExecutionContextInternal execCtx,
        List<AlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        boolean validateOnly,
        RequestHeader clientHeader,
        ClusterRequestSender sender
    ) {
        // TreeMap iterates cluster indices in ascending order, so calls, and therefore zip
        // results, follow a fixed cluster order; the response order comes from requested either
        // way.
        Map<Integer, List<Integer>> perCluster = new TreeMap<>();
        // Error answers built locally for resources that are never forwarded, keyed by the
        // requested type and name.
        Map<ResourceKey, AlterConfigsResponseData.AlterConfigsResourceResponse> synthesized = new LinkedHashMap<>();

        for (int i = 0; i < requested.size(); i++) {
            AlterConfigsRequestData.AlterConfigsResource resource = requested.get(i);
            ConfigResourceResolver.Resolution res = resolutions.get(i);
            ResourceKey key = new ResourceKey(resource.resourceType(), resource.resourceName());
            // The resolver's own error code is passed to the client unchanged.
            if (res.failure() != null) {
                synthesized.put(
                    key,
                    alterError(resource.resourceType(), resource.resourceName(), res.failure())
                );
            } else if (res.targetCluster().isEmpty()) {
                // No failure and no cluster: this becomes UNKNOWN_TOPIC_OR_PARTITION for any
                // resource type, not only topics.
                synthesized.put(
                    key,
                    alterError(resource.resourceType(), resource.resourceName(), Errors.UNKNOWN_TOPIC_OR_PARTITION)
                );
            } else {
                // Stores the position in requested rather than the resource itself so later steps
                // can reach both the original and its Resolution.
                perCluster.computeIfAbsent(res.targetCluster().getAsInt(), k -> new ArrayList<>()).add(i);
            }
        }

        // Every resource was answered locally, so no backend is contacted.
        if (perCluster.isEmpty()) {
            return Single.just(mergeAlter(requested, synthesized, List.of()));
        }

        // One call per distinct cluster, each carrying all of that cluster's resources in one
        // request.
        List<Single<AlterBatch>> calls = new ArrayList<>(perCluster.size());
        for (Map.Entry<Integer, List<Integer>> entry : perCluster.entrySet()) {
            calls.add(
                forwardAlter(execCtx, entry.getKey(), entry.getValue(), requested, resolutions, validateOnly, clientHeader.apiVersion(), sender)
            );
        }

        // Each forwarded call converts its own errors into an AlterBatch, so a single failing
        // cluster does not fail the zip; results arrive as Object[] in the order of calls.
        return Single.zip(
            calls,
            results -> {
                List<AlterBatch> typed = new ArrayList<>(results.length);
                for (Object o : results) {
                    typed.add((AlterBatch) o);
                }
                return mergeAlter(requested, synthesized, typed);
            }
        );
    }

    /**
     * Builds and sends the sub-request for one cluster and always yields an AlterBatch: parsed
     * backend answers on success, stamped errors on failure or timeout.
     */
    private Single<AlterBatch> forwardAlter(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Integer> indices,
        List<AlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        boolean validateOnly,
        short apiVersion,
        ClusterRequestSender sender
    ) {
        AlterConfigsRequestData data = new AlterConfigsRequestData().setValidateOnly(validateOnly);
        AlterConfigsRequestData.AlterConfigsResourceCollection sub = new AlterConfigsRequestData.AlterConfigsResourceCollection(
            indices.size()
        );
        for (int idx : indices) {
            AlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
            // Only the name is rewritten to the Resolution's backend name; type and configs are
            // taken from the client's resource as they are.
            AlterConfigsRequestData.AlterConfigsResource rewritten = new AlterConfigsRequestData.AlterConfigsResource()
                .setResourceType(original.resourceType())
                .setResourceName(resolutions.get(idx).sentResourceName())
                .setConfigs(original.configs());
            sub.add(rewritten);
        }
        data.setResources(sub);

        // Uses the client's apiVersion so the backend receives the same request version the client
        // sent.
        AlterConfigsRequest request = new AlterConfigsRequest(data, apiVersion);
        // A new header with an internal correlation id and the gateway client id; the client's own
        // header is kept for the reply.
        RequestHeader header = new RequestHeader(
            ApiKeys.ALTER_CONFIGS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion()))
        );

        // A timeout surfaces as an error and, like send or parse errors, ends in stampAlterError.
        return sender
            .send(clusterIndex, frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                // The backend response is parsed with the header used for sending, so its API key
                // and version match the request.
                AlterConfigsResponse response = (AlterConfigsResponse) responseFrame.responseBody(header);
                // Responses still carry backend names; mergeAlter maps them back through indices.
                return new AlterBatch(indices, response.data().responses());
            })
            .onErrorReturn(err ->
                stampAlterError(execCtx, clusterIndex, indices, requested, resolutions, err)
            );
    }

    /**
     * Builds one COORDINATOR_NOT_AVAILABLE answer per resource of the failed cluster, named with
     * the backend names so mergeAlter matches them just like real backend answers.
     */
    private static AlterBatch stampAlterError(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Integer> indices,
        List<AlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        Throwable err
    ) {
        execCtx
            .withLogger(log)
            .debug(
                "AlterConfigs fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per resource",
                clusterIndex,
                err.toString()
            );
        List<AlterConfigsResponseData.AlterConfigsResourceResponse> stamped = new ArrayList<>(indices.size());
        for (int idx : indices) {
            AlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
            stamped.add(
                alterError(original.resourceType(), resolutions.get(idx).sentResourceName(), Errors.COORDINATOR_NOT_AVAILABLE)
            );
        }
        return new AlterBatch(indices, stamped);
    }

    /**
     * Combines local errors and backend batches into one response with exactly one entry per
     * requested resource, in request order.
     */
    private AlterConfigsResponseData mergeAlter(
        List<AlterConfigsRequestData.AlterConfigsResource> requested,
        Map<ResourceKey, AlterConfigsResponseData.AlterConfigsResourceResponse> synthesized,
        List<AlterBatch> batches
    ) {
        // Starts from the local errors; backend answers are added under the client's requested
        // keys.
        Map<ResourceKey, AlterConfigsResponseData.AlterConfigsResourceResponse> byRequestedKey = new LinkedHashMap<>(synthesized);
        for (AlterBatch batch : batches) {
            // Maps the backend-side key of each resource in this batch back to its position in
            // requested, so responses can be matched by type and name whatever order the backend
            // returns them in.
            Map<ResourceKey, Integer> sentIndex = new LinkedHashMap<>();
            for (int idx : batch.indices) {
                AlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
                String sentName = sentNameFor(original);
                sentIndex.put(new ResourceKey(original.resourceType(), sentName), idx);
            }
            for (AlterConfigsResponseData.AlterConfigsResourceResponse response : batch.responses) {
                ResourceKey sentKey = new ResourceKey(response.resourceType(), response.resourceName());
                Integer idx = sentIndex.get(sentKey);
                // A backend answer for a resource not in this batch's key map is dropped.
                if (idx == null) {
                    continue;
                }
                AlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
                // Renames the response object in place so the client sees its own resource name,
                // not the backend one.
                response.setResourceName(original.resourceName());
                byRequestedKey.put(new ResourceKey(original.resourceType(), original.resourceName()), response);
            }
        }

        // Built from requested, not from the map, so order follows the client's list; resources
        // with the same type and name share one map entry and get the same response.
        AlterConfigsResponseData out = new AlterConfigsResponseData();
        for (AlterConfigsRequestData.AlterConfigsResource resource : requested) {
            ResourceKey key = new ResourceKey(resource.resourceType(), resource.resourceName());
            AlterConfigsResponseData.AlterConfigsResourceResponse response = byRequestedKey.get(key);
            // A resource that was forwarded but got no matching answer is reported as
            // UNKNOWN_SERVER_ERROR rather than left out.
            if (response == null) {
                response = alterError(resource.resourceType(), resource.resourceName(), Errors.UNKNOWN_SERVER_ERROR);
            }
            out.responses().add(response);
        }
        return out;
    }

    /**
     * Incremental counterpart of dispatchAlter with the same grouping, local error rules and
     * fan-out.
     */
    private Single<IncrementalAlterConfigsResponseData> dispatchIncremental(
        KafkaExecutionContextInternal execCtx,
        List<IncrementalAlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        boolean validateOnly,
        RequestHeader clientHeader,
        ClusterRequestSender sender
    ) {
        // Ascending cluster order, as in dispatchAlter.
        Map<Integer, List<Integer>> perCluster = new TreeMap<>();
        Map<ResourceKey, IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> synthesized = new LinkedHashMap<>();

        for (int i = 0; i < requested.size(); i++) {
            IncrementalAlterConfigsRequestData.AlterConfigsResource resource = requested.get(i);
            ConfigResourceResolver.Resolution res = resolutions.get(i);
            ResourceKey key = new ResourceKey(resource.resourceType(), resource.resourceName());
            if (res.failure() != null) {
                synthesized.put(
                    key,
                    incrementalError(resource.resourceType(), resource.resourceName(), res.failure())
                );
            } else if (res.targetCluster().isEmpty()) {
                synthesized.put(
                    key,
                    incrementalError(resource.resourceType(), resource.resourceName(), Errors.UNKNOWN_TOPIC_OR_PARTITION)
                );
            } else {
                perCluster.computeIfAbsent(res.targetCluster().getAsInt(), k -> new ArrayList<>()).add(i);
            }
        }

        // All resources answered locally; no backend call.
        if (perCluster.isEmpty()) {
            return Single.just(mergeIncremental(requested, synthesized, List.of()));
        }

        List<Single<IncrementalBatch>> calls = new ArrayList<>(perCluster.size());
        for (Map.Entry<Integer, List<Integer>> entry : perCluster.entrySet()) {
            calls.add(
                forwardIncremental(
                    execCtx,
                    entry.getKey(),
                    entry.getValue(),
                    requested,
                    resolutions,
                    validateOnly,
                    clientHeader.apiVersion(),
                    sender
                )
            );
        }

        // Per-call errors are already turned into batches, so the zip is not failed by one
        // cluster's error.
        return Single.zip(
            calls,
            results -> {
                List<IncrementalBatch> typed = new ArrayList<>(results.length);
                for (Object o : results) {
                    typed.add((IncrementalBatch) o);
                }
                return mergeIncremental(requested, synthesized, typed);
            }
        );
    }

    /**
     * Incremental counterpart of forwardAlter: rewritten names, client apiVersion, internal
     * header, timeout and error stamping.
     */
    private Single<IncrementalBatch> forwardIncremental(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Integer> indices,
        List<IncrementalAlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        boolean validateOnly,
        short apiVersion,
        ClusterRequestSender sender
    ) {
        IncrementalAlterConfigsRequestData data = new IncrementalAlterConfigsRequestData().setValidateOnly(validateOnly);
        IncrementalAlterConfigsRequestData.AlterConfigsResourceCollection sub =
            new IncrementalAlterConfigsRequestData.AlterConfigsResourceCollection(indices.size());
        for (int idx : indices) {
            IncrementalAlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
            IncrementalAlterConfigsRequestData.AlterConfigsResource rewritten =
                new IncrementalAlterConfigsRequestData.AlterConfigsResource()
                    .setResourceType(original.resourceType())
                    .setResourceName(resolutions.get(idx).sentResourceName())
                    .setConfigs(original.configs());
            sub.add(rewritten);
        }
        data.setResources(sub);

        // The request is built through its Builder at the client's apiVersion.
        IncrementalAlterConfigsRequest request = new IncrementalAlterConfigsRequest.Builder(data).build(apiVersion);
        RequestHeader header = new RequestHeader(
            ApiKeys.INCREMENTAL_ALTER_CONFIGS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        KafkaFrame frame = KafkaFrame.create(
            Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion()))
        );

        // Timeouts and send or parse errors end in stampIncrementalError, so this Single yields a
        // batch when any of these occur.
        return sender
            .send(clusterIndex, frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                IncrementalAlterConfigsResponse response =
                    (IncrementalAlterConfigsResponse) responseFrame.responseBody(header);
                return new IncrementalBatch(indices, response.data().responses());
            })
            .onErrorReturn(err ->
                stampIncrementalError(execCtx, clusterIndex, indices, requested, resolutions, err)
            );
    }

    /**
     * One COORDINATOR_NOT_AVAILABLE answer per resource sent to the failed cluster, named with
     * backend names for matching in mergeIncremental.
     */
    private static IncrementalBatch stampIncrementalError(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Integer> indices,
        List<IncrementalAlterConfigsRequestData.AlterConfigsResource> requested,
        List<ConfigResourceResolver.Resolution> resolutions,
        Throwable err
    ) {
        execCtx
            .withLogger(log)
            .debug(
                "IncrementalAlterConfigs fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per resource",
                clusterIndex,
                err.toString()
            );
        List<IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> stamped = new ArrayList<>(indices.size());
        for (int idx : indices) {
            IncrementalAlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
            stamped.add(
                incrementalError(original.resourceType(), resolutions.get(idx).sentResourceName(), Errors.COORDINATOR_NOT_AVAILABLE)
            );
        }
        return new IncrementalBatch(indices, stamped);
    }

    /**
     * Incremental counterpart of mergeAlter: match by backend key, rename to the requested name,
     * fill gaps with UNKNOWN_SERVER_ERROR, emit in request order.
     */
    private IncrementalAlterConfigsResponseData mergeIncremental(
        List<IncrementalAlterConfigsRequestData.AlterConfigsResource> requested,
        Map<ResourceKey, IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> synthesized,
        List<IncrementalBatch> batches
    ) {
        Map<ResourceKey, IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> byRequestedKey = new LinkedHashMap<>(synthesized);
        // Each batch gets its own key map because the same backend name could appear for different
        // clusters.
        for (IncrementalBatch batch : batches) {
            Map<ResourceKey, Integer> sentIndex = new LinkedHashMap<>();
            for (int idx : batch.indices) {
                IncrementalAlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
                String sentName = sentNameFor(original);
                sentIndex.put(new ResourceKey(original.resourceType(), sentName), idx);
            }
            for (IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse response : batch.responses) {
                ResourceKey sentKey = new ResourceKey(response.resourceType(), response.resourceName());
                Integer idx = sentIndex.get(sentKey);
                if (idx == null) {
                    continue;
                }
                IncrementalAlterConfigsRequestData.AlterConfigsResource original = requested.get(idx);
                response.setResourceName(original.resourceName());
                byRequestedKey.put(new ResourceKey(original.resourceType(), original.resourceName()), response);
            }
        }

        IncrementalAlterConfigsResponseData out = new IncrementalAlterConfigsResponseData();
        for (IncrementalAlterConfigsRequestData.AlterConfigsResource resource : requested) {
            ResourceKey key = new ResourceKey(resource.resourceType(), resource.resourceName());
            IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse response = byRequestedKey.get(key);
            // Forwarded but unanswered resources still get an entry, so the response always has
            // one entry per requested resource.
            if (response == null) {
                response = incrementalError(resource.resourceType(), resource.resourceName(), Errors.UNKNOWN_SERVER_ERROR);
            }
            out.responses().add(response);
        }
        return out;
    }

    /**
     * Overloads feeding the shared type-and-name lookup used when matching backend answers.
     */
    private String sentNameFor(AlterConfigsRequestData.AlterConfigsResource resource) {
        return sentNameFor(resource.resourceType(), resource.resourceName());
    }

    private String sentNameFor(IncrementalAlterConfigsRequestData.AlterConfigsResource resource) {
        return sentNameFor(resource.resourceType(), resource.resourceName());
    }

    /**
     * Recomputes the backend-side name used as a matching key in the merge steps.
     */
    private String sentNameFor(byte type, String name) {
        // BROKER and BROKER_LOGGER names are resolved again through the resolver; any other type,
        // topics included, keeps the name as the client requested it.
        if (type == ConfigResource.Type.BROKER.id() || type == ConfigResource.Type.BROKER_LOGGER.id()) {
            return resolver.resolve(type, name).sentResourceName();
        }
        return name;
    }

    /**
     * Builds a per-resource error answer whose message is the standard message of the given Kafka
     * error code.
     */
    private static AlterConfigsResponseData.AlterConfigsResourceResponse alterError(byte type, String name, Errors error) {
        return new AlterConfigsResponseData.AlterConfigsResourceResponse()
            .setResourceType(type)
            .setResourceName(name)
            .setErrorCode(error.code())
            .setErrorMessage(error.message());
    }

    private static IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse incrementalError(
        byte type,
        String name,
        Errors error
    ) {
        return new IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse()
            .setResourceType(type)
            .setResourceName(name)
            .setErrorCode(error.code())
            .setErrorMessage(error.message());
    }

    /**
     * Both writers pass the client's original header, so the reply is framed for the client's
     * request and not for any internal sub-request.
     */
    private Completable writeAlterResponse(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        RequestHeader clientHeader,
        AlterConfigsResponseData data
    ) {
        return RouterFrames.writeResponse(execCtx, client, clientHeader, data);
    }

    private Completable writeIncrementalResponse(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        RequestHeader clientHeader,
        IncrementalAlterConfigsResponseData data
    ) {
        return RouterFrames.writeResponse(execCtx, client, clientHeader, data);
    }

    /**
     * Value-equal record of type and name, used as a map key both for requested names and for
     * backend names.
     */
    private record ResourceKey(byte type, String name) {}

    /**
     * Pairs the positions in requested that were sent to one cluster with the answers received or
     * stamped for them.
     */
    private record AlterBatch(List<Integer> indices, List<AlterConfigsResponseData.AlterConfigsResourceResponse> responses) {}

    /**
     * Incremental counterpart of AlterBatch, with the same index-to-answer pairing.
     */
    private record IncrementalBatch(
        List<Integer> indices,
        List<IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse> responses
    ) {}
}
