/*
 * Answers a DescribeConfigs request by spreading its resources over several backend clusters and
 * merging their answers into one reply. handle checks for an empty list, then resolveWithRefresh
 * maps each resource to a cluster index and a name to send, and dispatchAndMerge groups routable
 * resources by cluster. For each group, forwardToCluster sends a sub-request built by
 * buildSubRequest, and buildResponse renames backend results back to the client's names in request
 * order. Refresh failures and per-cluster call failures become per-resource error codes in the
 * reply.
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
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeConfigsRequest;
import org.apache.kafka.common.requests.DescribeConfigsResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Resolves {@code DescribeConfigsRequest} resources into the cluster that holds each resource and
 * issues one sub-request per target cluster in parallel. TOPIC misses trigger one metadata refresh
 * before giving up. The per-resource responses are then re-assembled in the client's original order;
 * a failing target cluster gets {@code COORDINATOR_NOT_AVAILABLE} stamped on each of its resources.
 */
public class DescribeConfigsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(DescribeConfigsRouter.class);

    /**
     * Yields a Resolution per (type, name): a failure error, an optional target cluster index, and
     * the name to send to that cluster.
     */
    private final ConfigResourceResolver resolver;
    /**
     * Refreshed at most once per request, and only when a topic could not be placed on the first
     * pass.
     */
    private final MetadataCacheService metadataCacheService;

    public DescribeConfigsRouter(
        ConfigResourceResolver resolver,
        MetadataCacheService metadataCacheService
    ) {
        this.resolver = resolver;
        this.metadataCacheService = metadataCacheService;
    }

    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        var clientHeader = request.requestHeader();
        var body = (DescribeConfigsRequest) request.requestBody();
        var data = body.data();
        // A null resources list is treated as empty.
        var requested = data.resources() != null ? data.resources() : List.<DescribeConfigsRequestData.DescribeConfigsResource>of();

        // Nothing is forwarded in this case, so no backend is contacted.
        if (requested.isEmpty()) {
            // Empty Resources list - emit a response with zero results
            return RouterFrames.writeResponse(execCtx, client, clientHeader, new DescribeConfigsResponseData());
        }

        // Resolution must finish before dispatch because grouping needs each resource's target
        // cluster.
        return resolveWithRefresh(execCtx, requested, sender)
            .flatMap(resolved ->
                dispatchAndMerge(execCtx, requested, resolved, data.includeSynonyms(), data.includeDocumentation(), clientHeader, sender)
            )
            .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, clientHeader, merged));
    }

    /** Resolve once; if any TOPIC misses, refresh the metadata cache and resolve once more. */
    private Single<List<Resolved>> resolveWithRefresh(
        KafkaExecutionContextInternal execCtx,
        List<DescribeConfigsRequestData.DescribeConfigsResource> requested,
        ClusterRequestSender sender
    ) {
        var firstPass = requested.stream().map(this::resolveOne).toList();
        // Only a TOPIC with no failure and no target counts as a miss; unplaced resources of other
        // types, and any with a resolver failure, do not trigger a refresh.
        boolean topicMiss = firstPass
            .stream()
            .anyMatch(r -> r.resolution.failure() == null && r.resolution.targetCluster().isEmpty() && r.resource.resourceType() == ConfigResource.Type.TOPIC.id());
        if (!topicMiss) {
            return Single.just(firstPass);
        }
        // After a successful refresh every resource is resolved again, not only the misses. If the
        // refresh fails, the first pass is kept, and topics still unplaced end up as
        // UNKNOWN_TOPIC_OR_PARTITION in dispatchAndMerge.
        return metadataCacheService
            .refresh(sender)
            .map(ignored -> requested.stream().map(this::resolveOne).toList())
            .onErrorReturn(err -> {
                execCtx
                    .withLogger(log)
                    .debug("Metadata refresh during DescribeConfigs resolution failed: {}; using stale cache", err.toString());
                return firstPass;
            });
    }

    private Resolved resolveOne(DescribeConfigsRequestData.DescribeConfigsResource resource) {
        // Resolves on the client's type and name; the name actually sent is taken later from the
        // Resolution.
        return new Resolved(resource, resolver.resolve(resource.resourceType(), resource.resourceName()));
    }

    /**
     * Group resolved resources by target cluster, dispatch one sub-request per cluster in
     * parallel, map each response back to the original request entries by name.
     * Unroutable resources (resolver failure or no target cluster) get a synthesised
     * {@code DescribeConfigsResult} with the matching error code and are not forwarded.
     */
    private Single<DescribeConfigsResponseData> dispatchAndMerge(
        KafkaExecutionContextInternal execCtx,
        List<DescribeConfigsRequestData.DescribeConfigsResource> requested,
        List<Resolved> resolved,
        boolean includeSynonyms,
        boolean includeDocumentation,
        RequestHeader clientHeader,
        ClusterRequestSender sender
    ) {
        // A TreeMap orders the groups by ascending cluster index, so sub-requests are built and
        // zipped in that order.
        var perCluster = new TreeMap<Integer, List<Resolved>>();
        // Keyed by the client's (type, name); a resource listed twice overwrites its earlier
        // entry.
        var synthesized = new LinkedHashMap<ResourceKey, DescribeConfigsResponseData.DescribeConfigsResult>();
        for (var r : resolved) {
            if (r.resolution.failure() != null) {
                // The resolver's own error is returned to the client unchanged, and the resource
                // is never sent.
                synthesized.put(ResourceKey.ofRequested(r), syntheticError(r.resource, r.resolution.failure()));
                continue;
            }
            if (r.resolution.targetCluster().isEmpty()) {
                // No cluster holds the resource, even after the refresh
                synthesized.put(ResourceKey.ofRequested(r), syntheticError(r.resource, Errors.UNKNOWN_TOPIC_OR_PARTITION));
                continue;
            }
            // Resources for the same cluster share one list, so each cluster receives a single
            // sub-request.
            perCluster.computeIfAbsent(r.resolution.targetCluster().getAsInt(), k -> new ArrayList<>()).add(r);
        }

        if (perCluster.isEmpty()) {
            // Every resource was unroutable, so the reply comes entirely from the synthesized
            // errors.
            return Single.just(buildResponse(requested, synthesized, List.of()));
        }

        var calls = new ArrayList<Single<ClusterBatch>>(perCluster.size());
        for (var entry : perCluster.entrySet()) {
            calls.add(forwardToCluster(execCtx, entry.getKey(), entry.getValue(), includeSynonyms, includeDocumentation, clientHeader.apiVersion(), sender));
        }
        // zip waits for every cluster. Each forwardToCluster ends in onErrorReturn, so a failing
        // cluster supplies a stamped batch instead of failing the zip.
        return Single.zip(calls, perClusterBatches -> {
            var batches = new ArrayList<ClusterBatch>(perClusterBatches.length);
            for (var obj : perClusterBatches) {
                batches.add((ClusterBatch) obj);
            }
            return buildResponse(requested, synthesized, batches);
        });
    }

    /**
     * Build a per-cluster sub-DescribeConfigsRequest from {@code resourcesForCluster}, send it,
     * map the response back to one entry per resource. A per-cluster failure is stamped as
     * {@code COORDINATOR_NOT_AVAILABLE} for every resource in that cluster's batch, so a single
     * failure does not affect other clusters.
     */
    private Single<ClusterBatch> forwardToCluster(
        KafkaExecutionContextInternal execCtx,
        int clusterIndex,
        List<Resolved> resourcesForCluster,
        boolean includeSynonyms,
        boolean includeDocumentation,
        short apiVersion,
        ClusterRequestSender sender
    ) {
        // Uses the client's API version, so the backend parses the sub-request as the client's
        // version.
        var sub = buildSubRequest(resourcesForCluster, includeSynonyms, includeDocumentation, apiVersion);
        return sender
            .send(clusterIndex, sub.frame)
            .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
            .map(responseFrame -> {
                // The response is decoded with the same header that built the frame, so version
                // and API key match.
                var response = (DescribeConfigsResponse) responseFrame.responseBody(sub.header);
                return new ClusterBatch(resourcesForCluster, response.data().results());
            })
            .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, resourcesForCluster, err));
    }

    /**
     * Stamps use the sent name rather than the client's name, so buildResponse matches them
     * through its sent-name index and renames them back like real results.
     */
    private static ClusterBatch stampClusterError(KafkaExecutionContextInternal execCtx, int clusterIndex, List<Resolved> resources, Throwable err) {
        execCtx
            .withLogger(log)
            .debug("DescribeConfigs fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per resource", clusterIndex, err.toString());
        DescribeConfigsResponseData.DescribeConfigsResult stamp;
        var stamped = new ArrayList<DescribeConfigsResponseData.DescribeConfigsResult>(resources.size());
        for (var r : resources) {
            stamp =
                new DescribeConfigsResponseData.DescribeConfigsResult()
                    .setResourceType(r.resource.resourceType())
                    .setResourceName(r.resolution.sentResourceName())
                    .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                    .setErrorMessage(Errors.COORDINATOR_NOT_AVAILABLE.message());
            stamped.add(stamp);
        }
        return new ClusterBatch(resources, stamped);
    }

    private SubRequest buildSubRequest(List<Resolved> resources, boolean includeSynonyms, boolean includeDocumentation, short apiVersion) {
        // Both flags come from the client's request and are the same for every cluster.
        var data = new DescribeConfigsRequestData().setIncludeSynonyms(includeSynonyms).setIncludeDocumentation(includeDocumentation);
        var sub = new ArrayList<DescribeConfigsRequestData.DescribeConfigsResource>(resources.size());
        for (var r : resources) {
            var resource = new DescribeConfigsRequestData.DescribeConfigsResource()
                .setResourceType(r.resource.resourceType())
                .setResourceName(r.resolution.sentResourceName())
                .setConfigurationKeys(r.resource.configurationKeys());
            sub.add(resource);
        }
        data.setResources(sub);
        DescribeConfigsRequest request = new DescribeConfigsRequest.Builder(data).build(apiVersion);
        // The sub-request gets a gateway-side correlation id and client id instead of the client's
        // header.
        RequestHeader header = new RequestHeader(
            ApiKeys.DESCRIBE_CONFIGS,
            apiVersion,
            "kafka_gateway",
            KafkaRequestFactory.gatewayInternalCorrelationId()
        );
        // Header and body are serialized together and wrapped in a Netty buffer as one frame for
        // the sender.
        var frame = KafkaFrame.create(Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion())));
        return new SubRequest(frame, header);
    }

    /**
     * Build the final response: one entry per requested resource, in the original request
     * order, looked up by resource type and name. A resource with no result gets
     * {@code UNKNOWN_SERVER_ERROR}.
     */
    private DescribeConfigsResponseData buildResponse(
        List<DescribeConfigsRequestData.DescribeConfigsResource> requested,
        Map<ResourceKey, DescribeConfigsResponseData.DescribeConfigsResult> synthesized,
        List<ClusterBatch> batches
    ) {
        // Starts from a copy of the synthesized errors; batch results are added over it by client
        // key.
        var byRequestedKey = new LinkedHashMap<ResourceKey, DescribeConfigsResponseData.DescribeConfigsResult>(synthesized);
        for (var batch : batches) {
            // Index this batch by (type,sentName) so we can correlate each result with its
            // client-side name (the backend only knows the name we sent).
            var sentIndex = new LinkedHashMap<ResourceKey, Resolved>();
            for (var r : batch.resources) {
                sentIndex.put(new ResourceKey(r.resource.resourceType(), r.resolution.sentResourceName()), r);
            }
            for (var result : batch.results) {
                var sentKey = new ResourceKey(result.resourceType(), result.resourceName());
                var match = sentIndex.get(sentKey);
                // A result whose (type, name) was not sent to this cluster is dropped; the
                // requested resource then falls back to UNKNOWN_SERVER_ERROR.
                if (match == null) {
                    continue;
                }
                // Mutates the backend result in place. For example, a topic the client calls
                // "orders" sent as "c1.orders" comes back as "c1.orders", is renamed to "orders",
                // and is stored under (TOPIC, "orders").
                result.setResourceName(match.resource.resourceName());
                byRequestedKey.put(ResourceKey.ofRequested(match), result);
            }
        }
        var out = new DescribeConfigsResponseData();
        // Walking the request list restores client order regardless of which cluster answered
        // first. A resource listed twice gets the same result object at both positions.
        for (var resource : requested) {
            var key = new ResourceKey(resource.resourceType(), resource.resourceName());
            var result = byRequestedKey.get(key);
            if (result == null) {
                // Covers a resource that was forwarded but got no matching result back.
                result = syntheticError(resource, Errors.UNKNOWN_SERVER_ERROR);
            }
            out.results().add(result);
        }
        return out;
    }

    /**
     * Carries the client's resource name, since these entries never reach a backend.
     */
    private static DescribeConfigsResponseData.DescribeConfigsResult syntheticError(
        DescribeConfigsRequestData.DescribeConfigsResource resource,
        Errors error
    ) {
        return new DescribeConfigsResponseData.DescribeConfigsResult()
            .setResourceType(resource.resourceType())
            .setResourceName(resource.resourceName())
            .setErrorCode(error.code())
            .setErrorMessage(error.message());
    }

    /**
     * Pairs a client resource with its resolution so the original name stays available after
     * sending.
     */
    private record Resolved(DescribeConfigsRequestData.DescribeConfigsResource resource, ConfigResourceResolver.Resolution resolution) {}

    /**
     * Keeps the header with the frame because decoding the response needs it.
     */
    private record SubRequest(KafkaFrame frame, RequestHeader header) {}

    /**
     * Results are matched to resources by (type, sent name), not by position.
     */
    private record ClusterBatch(
        List<Resolved> resources,
        List<DescribeConfigsResponseData.DescribeConfigsResult> results
    ) {}

    /** Composite key on (resourceType, resourceName) used for reassembly maps. */
    private record ResourceKey(byte type, String name) {
        /**
         * Builds the key from the client's name, not the sent one, which is what buildResponse
         * looks up in request order.
         */
        static ResourceKey ofRequested(Resolved r) {
            return new ResourceKey(r.resource.resourceType(), r.resource.resourceName());
        }
    }
}
