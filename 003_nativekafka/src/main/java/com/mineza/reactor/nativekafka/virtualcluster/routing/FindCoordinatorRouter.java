package com.mineza.reactor.nativekafka.virtualcluster.routing;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MultiClusterBrokerResolver;
import com.mineza.reactor.nativekafka.virtualcluster.routing.group.GroupClusterRouter;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Routes {@code FIND_COORDINATOR} for the multi-cluster gateway.
 *
 * <p>End-to-end flow per call:
 * <ol>
 *   <li>Parse the request: pre-v4 carries a single {@code key}; v4+ carries {@code keyType} +
 *       {@code coordinatorKeys[]}.</li>
 *   <li>For each key, resolve its target cluster:
 *       <ul>
 *         <li>Transaction coordinators ({@code keyType == TRANSACTION}) hash directly to a cluster.</li>
 *         <li>All other key types are resolved via {@link GroupClusterRouter}.</li>
 *       </ul>
 *   </li>
 *   <li>Group the keys per resolved cluster and re-issue one {@code FIND_COORDINATOR} per
 *       cluster, propagating the client's {@code apiVersion}.</li>
 *   <li>For each returned {@code Coordinator}, virtualize the {@code nodeId} via
 *       {@link VirtualBrokerIdMapper} and rewrite {@code host:port} to the gateway address
 *       from the matching broker mapping.</li>
 *   <li>Re-pack the per-cluster results into a single client-facing
 *       {@link FindCoordinatorResponseData}: at v4+ produce a {@code coordinators[]} array
 *       matching the original {@code coordinatorKeys} ordering; at pre-v4 populate the
 *       singular {@code nodeId}/{@code host}/{@code port}/error fields.</li>
 * </ol>
 *
 * <p>Broker-side error codes are passed through to the client unchanged. A failed forward to a
 * cluster yields {@code COORDINATOR_NOT_AVAILABLE} entries for that cluster's keys, and keys
 * missing from the backend responses are filled with a synthetic
 * {@code COORDINATOR_NOT_AVAILABLE} entry.
 */
public class FindCoordinatorRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(FindCoordinatorRouter.class);

    private final MultiClusterBrokerResolver brokerResolver;
    private final VirtualBrokerIdMapper brokerIdMapper;
    private final GroupClusterRouter groupClusterRouter;

    public FindCoordinatorRouter(
        MultiClusterBrokerResolver brokerResolver,
        VirtualBrokerIdMapper brokerIdMapper,
        GroupClusterRouter groupClusterRouter
    ) {
        this.brokerResolver = brokerResolver;
        this.brokerIdMapper = brokerIdMapper;
        this.groupClusterRouter = groupClusterRouter;
    }

    /** Handles a {@code FIND_COORDINATOR} frame and writes the response to the client. */
    public Completable handle(
        KafkaExecutionContextInternal execCtx,
        KafkaConnectionContextInternal ctx,
        KafkaServerSocket client,
        KafkaFrame request,
        ClusterRequestSender sender
    ) {
        final RequestHeader header = request.requestHeader();
        final FindCoordinatorRequest body = (FindCoordinatorRequest) request.requestBody();
        final short version = header.apiVersion();
        // Version 4 is where FIND_COORDINATOR switched from a single key to a batch of keys.
        final boolean batched = version >= FindCoordinatorRequest.MIN_BATCHED_VERSION;
        final byte keyType = body.data().keyType();
        // A null pre-v4 key becomes "", so pre-v4 always yields exactly one key. Only a v4+
        // request with an empty coordinatorKeys list can yield none.
        final List<String> keys = batched
            ? List.copyOf(body.data().coordinatorKeys())
            : List.of(body.data().key() == null ? "" : body.data().key());

        // No keys means no cluster is contacted, and the client gets an empty coordinators array.
        if (keys.isEmpty()) {
            return RouterFrames.writeFrameViaCorrelation(
                execCtx,
                client,
                header,
                RouterFrames.buildResponseFrame(header, emptyResponseData(batched))
            );
        }

        return resolveClusterPerKey(ctx, keys, keyType, sender)
            .flatMap(keyToCluster -> forwardPerCluster(ctx, header, keys, keyType, keyToCluster, sender))
            .flatMapCompletable(coordinators ->
                RouterFrames.writeFrameViaCorrelation(
                    execCtx,
                    client,
                    header,
                    RouterFrames.buildResponseFrame(header, buildResponseData(batched, coordinators, keys))
                )
            );
    }

    /** Maps each requested coordinator key to its target cluster index, preserving order. */
    private Single<Map<String, Integer>> resolveClusterPerKey(
        KafkaConnectionContextInternal ctx,
        List<String> keys,
        byte keyType,
        ClusterRequestSender sender
    ) {
        List<Single<Integer>> singles = keys
            .stream()
            .map(key -> resolveSingleKey(ctx, key, keyType, sender))
            .toList();
        // zip hands back results in the same order as keys. A duplicated key keeps its first
        // position and is forwarded once. Each copy in the client's list still gets that one
        // entry.
        return Single.zip(singles, results -> {
            Map<String, Integer> map = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                map.put(keys.get(i), (Integer) results[i]);
            }
            return map;
        });
    }

    private Single<Integer> resolveSingleKey(
        KafkaConnectionContextInternal ctx,
        String key,
        byte keyType,
        ClusterRequestSender sender
    ) {
        FindCoordinatorRequest.CoordinatorType type = FindCoordinatorRequest.CoordinatorType.forId(keyType);
        // Transaction ids skip the group router and go straight to its hash, so no lookup call is
        // made. Every other key type goes through resolve().
        if (type == FindCoordinatorRequest.CoordinatorType.TRANSACTION) {
            return Single.just(groupClusterRouter.hashFallback(key));
        }
        return groupClusterRouter.resolve(ctx, key, sender);
    }

    /**
     * Forwards a sub-request to each target cluster with the keys that map to that cluster,
     * collects the {@link FindCoordinatorResponseData.Coordinator} entries, and returns them
     * in original key order.
     */
    private Single<List<FindCoordinatorResponseData.Coordinator>> forwardPerCluster(
        KafkaConnectionContextInternal ctx,
        RequestHeader clientHeader,
        List<String> orderedKeys,
        byte keyType,
        Map<String, Integer> keyToCluster,
        ClusterRequestSender sender
    ) {
        // The iteration order of this HashMap does not matter, because the results are put back in
        // client order below.
        Map<Integer, List<String>> perCluster = new HashMap<>();
        for (Map.Entry<String, Integer> e : keyToCluster.entrySet()) {
            perCluster.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }
        List<Single<List<FindCoordinatorResponseData.Coordinator>>> subCalls = perCluster
            .entrySet()
            .stream()
            .map(clusterEntry -> {
                int clusterIndex = clusterEntry.getKey();
                List<String> clusterKeys = clusterEntry.getValue();
                KafkaFrame subRequest = buildSubRequest(clientHeader, clusterKeys, keyType);
                RequestHeader subHeader = subRequest.requestHeader();
                // The onErrorReturn comes after the map, so both a failed send and a failed decode
                // of the reply become COORDINATOR_NOT_AVAILABLE for just this cluster's keys. The
                // zip below therefore never fails because of one cluster.
                return sender
                    .send(clusterIndex, subRequest)
                    .map(responseFrame -> extractAndVirtualize(responseFrame, subHeader, clusterIndex, ctx, clusterKeys))
                    .onErrorReturn(err -> {
                        ctx
                            .withLogger(log)
                            .warn(
                                "FIND_COORDINATOR forward to cluster {} failed: {}; " +
                                "emitting COORDINATOR_NOT_AVAILABLE for {} key(s)",
                                clusterIndex,
                                err.toString(),
                                clusterKeys.size()
                            );
                        return errorCoordinators(clusterKeys, Errors.COORDINATOR_NOT_AVAILABLE, err.getMessage());
                    });
            })
            .toList();
        return Single.zip(subCalls, results -> {
            Map<String, FindCoordinatorResponseData.Coordinator> byKey = new HashMap<>();
            for (Object r : results) {
                @SuppressWarnings("unchecked")
                List<FindCoordinatorResponseData.Coordinator> coords = (List<
                        FindCoordinatorResponseData.Coordinator
                    >) r;
                for (FindCoordinatorResponseData.Coordinator c : coords) {
                    // If a backend returns the same key twice, the later entry wins.
                    byKey.put(c.key(), c);
                }
            }
            List<FindCoordinatorResponseData.Coordinator> ordered = new ArrayList<>(orderedKeys.size());
            for (String k : orderedKeys) {
                FindCoordinatorResponseData.Coordinator c = byKey.get(k);
                // A key with no entry in any reply still gets one entry, so the client always
                // receives one per requested key.
                if (c == null) {
                    c = singleErrorCoordinator(k, Errors.COORDINATOR_NOT_AVAILABLE, "missing coordinator entry from backend");
                }
                ordered.add(c);
            }
            return ordered;
        });
    }

    /**
     * Builds a sub-request frame carrying just the keys destined for one cluster. Pre-v4
     * uses the singular {@code key} field; v4+ uses the {@code coordinatorKeys} batched form.
     */
    private static KafkaFrame buildSubRequest(RequestHeader clientHeader, List<String> keys, byte keyType) {
        // Uses the client's own version, so each backend answers in the same form the client
        // expects.
        short version = clientHeader.apiVersion();
        boolean batched = version >= FindCoordinatorRequest.MIN_BATCHED_VERSION;
        FindCoordinatorRequestData data = new FindCoordinatorRequestData().setKeyType(keyType);
        if (batched) {
            data.setCoordinatorKeys(new ArrayList<>(keys));
        } else {
            // Pre-v4 has exactly one key, so only one cluster is ever called and that cluster's
            // list holds one key.
            data.setKey(keys.getFirst());
        }
        // A new header with a gateway-side correlation id. The reply must be decoded with this
        // header, not the client's.
        int correlationId = KafkaRequestFactory.gatewayInternalCorrelationId();
        RequestHeader header = new RequestHeader(ApiKeys.FIND_COORDINATOR, version, "kafka_gateway", correlationId);
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(header.data(), header.headerVersion(), data, version)
            )
        );
    }

    /**
     * Parses the backend's response and virtualizes each {@code Coordinator} in place. Returns
     * the entries with virtualized {@code nodeId}, rewritten {@code host:port}, and original
     * {@code key} / errors preserved.
     */
    private List<FindCoordinatorResponseData.Coordinator> extractAndVirtualize(
        KafkaFrame responseFrame,
        RequestHeader subHeader,
        int clusterIndex,
        KafkaConnectionContextInternal ctx,
        List<String> clusterKeys
    ) {
        FindCoordinatorResponse response = (FindCoordinatorResponse) responseFrame.responseBody(subHeader);
        FindCoordinatorResponseData data = response.data();
        boolean batched = subHeader.apiVersion() >= FindCoordinatorRequest.MIN_BATCHED_VERSION;
        List<FindCoordinatorResponseData.Coordinator> result = new ArrayList<>();
        if (batched) {
            // Entries are rewritten in place and keep the key, error code and error message the
            // backend sent.
            for (FindCoordinatorResponseData.Coordinator c : data.coordinators()) {
                virtualize(c, clusterIndex, ctx);
                result.add(c);
            }
        } else {
            // Pre-v4 single response — there's exactly one sub-key per cluster.
            String key = clusterKeys.isEmpty() ? "" : clusterKeys.getFirst();
            FindCoordinatorResponseData.Coordinator legacy = new FindCoordinatorResponseData.Coordinator()
                .setKey(key)
                .setNodeId(data.nodeId())
                .setHost(data.host() == null ? "" : data.host())
                .setPort(data.port())
                .setErrorCode(data.errorCode())
                .setErrorMessage(data.errorMessage());
            virtualize(legacy, clusterIndex, ctx);
            result.add(legacy);
        }
        return result;
    }

    /** Rewrites a single {@link FindCoordinatorResponseData.Coordinator} in place. */
    private void virtualize(FindCoordinatorResponseData.Coordinator coord, int clusterIndex, KafkaConnectionContextInternal ctx) {
        // Error entries, negative node ids and blank hosts are passed through unchanged. The error
        // entries built in this class also stop here, since their code is never NONE.
        if (
            coord.errorCode() != Errors.NONE.code() || coord.nodeId() < 0 || coord.host() == null || coord.host().isEmpty()
        ) {
            return;
        }
        BrokerAddress realAddr = new BrokerAddress(coord.host(), coord.port());
        BrokerMapping mapping = brokerResolver.getBrokerMapping(clusterIndex, realAddr, coord.nodeId(), ctx);
        // Without a mapping, the client gets the backend's own nodeId, host and port.
        if (mapping == null) {
            ctx
                .withLogger(log)
                .warn(
                    "Cluster {} returned unknown coordinator broker {}: leaving raw address",
                    clusterIndex,
                    realAddr
                );
            return;
        }
        // The nodeId is rewritten only alongside the address, so the client never sees a virtual
        // id paired with a real host.
        int virtualNodeId = brokerIdMapper.toVirtual(clusterIndex, coord.nodeId());
        coord.setNodeId(virtualNodeId).setHost(mapping.gatewayBrokerAddress().host()).setPort(mapping.gatewayBrokerAddress().port());
    }

    /** Builds the client-facing response data from the ordered coordinator entries. */
    private static FindCoordinatorResponseData buildResponseData(
        boolean batched,
        List<FindCoordinatorResponseData.Coordinator> coordinators,
        List<String> orderedKeys
    ) {
        FindCoordinatorResponseData data = new FindCoordinatorResponseData();
        if (batched) {
            // The list is already in the client's key order, with one entry per key.
            data.setCoordinators(coordinators);
            return data;
        }
        // forwardPerCluster yields one entry per key, so pre-v4 normally takes the first and only
        // entry here. The error fallback covers an empty list.
        FindCoordinatorResponseData.Coordinator only = coordinators.isEmpty()
            ? singleErrorCoordinator("", Errors.COORDINATOR_NOT_AVAILABLE, null)
            : coordinators.getFirst();
        data
            .setNodeId(only.nodeId())
            .setHost(only.host() == null ? "" : only.host())
            .setPort(only.port())
            .setErrorCode(only.errorCode())
            .setErrorMessage(only.errorMessage());
        return data;
    }

    private static FindCoordinatorResponseData emptyResponseData(boolean batched) {
        FindCoordinatorResponseData data = new FindCoordinatorResponseData();
        // Pre-v4 keeps the defaults of a new FindCoordinatorResponseData.
        if (batched) {
            data.setCoordinators(Collections.emptyList());
        }
        return data;
    }

    private static List<FindCoordinatorResponseData.Coordinator> errorCoordinators(List<String> keys, Errors error, String message) {
        return keys.stream().map(k -> singleErrorCoordinator(k, error, message)).toList();
    }

    private static FindCoordinatorResponseData.Coordinator singleErrorCoordinator(String key, Errors error, String message) {
        return new FindCoordinatorResponseData.Coordinator()
            .setKey(key)
            .setNodeId(-1)
            .setHost("")
            .setPort(-1)
            .setErrorCode(error.code())
            .setErrorMessage(message);
    }
}
