package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ListGroupsRequest;
import org.apache.kafka.common.requests.ListGroupsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Scatter-gather handler for {@code ListGroups} on virtual clusters.
 *
 * <p>{@code ListGroups} is broker-wide, not group-keyed. The request is
 * forwarded to backend brokers, shadow group ids in each response are
 * mapped back to their client group ids, and the answers are merged into
 * one deduplicated list.
 *
 * <p>Two paths, picked by whether the caller pinned a backend broker:
 *
 * <ol>
 *   <li><b>Pinned</b> (both a bound cluster and a bound broker given): one
 *       {@code ListGroups} to the bound broker.</li>
 *   <li><b>Unpinned</b>: one {@code ListGroups} to every known broker of
 *       every cluster through {@link ClusterRequestSender}.</li>
 * </ol>
 */
public class ListGroupsRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(ListGroupsRouter.class);

    /**
     * The broadcast loop covers indices 0 to clusterCount - 1. Broker lists beyond that are
     * ignored, and missing ones count as empty.
     */
    private final int clusterCount;
    private final Supplier<Single<List<List<BrokerAddress>>>> backendBrokers;

    public ListGroupsRouter(int clusterCount, Supplier<Single<List<List<BrokerAddress>>>> backendBrokers) {
        this.clusterCount = clusterCount;
        this.backendBrokers = backendBrokers;
    }

    public Completable handle(KafkaExecutionContextInternal execCtx, KafkaServerSocket client,
                               KafkaFrame request, ClusterRequestSender sender,
                               Integer boundCluster, BrokerAddress boundBroker) {
        RequestHeader header = request.requestHeader();
        ListGroupsRequest body = (ListGroupsRequest) request.requestBody();
        // A null filter becomes an empty list. The same filters go into every sub-request.
        List<String> statesFilter = body.data().statesFilter() == null
                ? List.<String>of() : new ArrayList<>(body.data().statesFilter());
        List<String> typesFilter = body.data().typesFilter() == null
                ? List.<String>of() : new ArrayList<>(body.data().typesFilter());
        short apiVersion = header.apiVersion();

        Single<List<ListGroupsResponseData>> answers;
        // Both values must be present; either one alone leads to the full broadcast.
        if (boundCluster != null && boundBroker != null) {
            answers = forwardToBroker(execCtx, boundCluster, boundBroker, statesFilter, typesFilter,
                    apiVersion, sender).map(answer -> List.of(answer));
        } else {
            answers = forwardToEveryBroker(execCtx, statesFilter, typesFilter, apiVersion, sender);
        }
        return answers
                .map(all -> mergeResults(execCtx, all))
                .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, header, merged));
    }

    /**
     * Cluster-broadcast helper. Resolves every cluster's brokers through
     * {@code backendBrokers.get()}, fires a {@code ListGroups} at each
     * {@code (cluster, broker)} pair, and collects the per-broker response data.
     *
     * <p>Each per-broker call turns a failure into a
     * {@link Errors#COORDINATOR_NOT_AVAILABLE} answer with no groups, so
     * {@code Single.zip} still resolves with one entry per call.
     */
    private Single<List<ListGroupsResponseData>> forwardToEveryBroker(KafkaExecutionContextInternal execCtx,
                                                                       List<String> statesFilter,
                                                                       List<String> typesFilter,
                                                                       short apiVersion,
                                                                       ClusterRequestSender sender) {
        return backendBrokers.get()
                .onErrorReturn(err -> {
                    // Unknown brokers: fall back to asking a bootstrap broker of each cluster.
                    execCtx.withLogger(log).debug(
                            "LIST_GROUPS: backend brokers unknown ({}); asking a bootstrap broker of each",
                            err.toString());
                    // An empty list sends every cluster down the no-known-brokers path below.
                    return List.<List<BrokerAddress>>of();
                })
                .flatMap(brokersByCluster -> {
                    List<Single<ListGroupsResponseData>> calls = new ArrayList<>();
                    // Example: clusterCount 2 and brokersByCluster [[b1, b2]] give three calls:
                    // (0, b1), (0, b2) and (1, no broker).
                    for (int clusterIndex = 0; clusterIndex < clusterCount; clusterIndex++) {
                        List<BrokerAddress> brokers = clusterIndex < brokersByCluster.size()
                                ? brokersByCluster.get(clusterIndex) : List.<BrokerAddress>of();
                        // No known brokers for this cluster: ask it without a pinned broker
                        // rather than dropping the cluster from the answer.
                        if (brokers.isEmpty()) {
                            calls.add(forwardToBroker(execCtx, clusterIndex, null,
                                    statesFilter, typesFilter, apiVersion, sender));
                        }
                        for (BrokerAddress broker : brokers) {
                            calls.add(forwardToBroker(execCtx, clusterIndex, broker,
                                    statesFilter, typesFilter, apiVersion, sender));
                        }
                    }
                    // zip keeps the order of calls. The first-seen entry in mergeResults therefore
                    // comes from the lowest cluster index, and within a cluster it follows broker
                    // list order.
                    return Single.zip(calls, results -> {
                        List<ListGroupsResponseData> answers = new ArrayList<>(results.length);
                        for (Object r : results) {
                            answers.add((ListGroupsResponseData) r);
                        }
                        return answers;
                    });
                });
    }

    /**
     * Forwards one {@code ListGroups} at the client's {@code apiVersion} and
     * returns the broker's parsed data; the response is parsed with the same
     * sub-request header. A {@code null} broker lets the sender pick one.
     */
    private Single<ListGroupsResponseData> forwardToBroker(KafkaExecutionContextInternal execCtx,
                                                            int clusterIndex,
                                                            BrokerAddress broker,
                                                            List<String> statesFilter,
                                                            List<String> typesFilter,
                                                            short apiVersion,
                                                            ClusterRequestSender sender) {
        ListGroupsRequestData data = new ListGroupsRequestData()
                .setStatesFilter(statesFilter)
                .setTypesFilter(typesFilter);
        // Built at the client's own version so that the parsed response data can be written back
        // under the client's header.
        ListGroupsRequest sub = new ListGroupsRequest.Builder(data).build(apiVersion);
        // Each sub-request gets its own gateway correlation id. The response is matched to it
        // through subHeader, not through the client header.
        RequestHeader subHeader = new RequestHeader(ApiKeys.LIST_GROUPS, apiVersion,
                "kafka_gateway", KafkaRequestFactory.gatewayInternalCorrelationId());
        KafkaFrame frame =
                KafkaFrame.create(
                        Unpooled.wrappedBuffer(
                                RequestUtils.serialize(
                                        subHeader.data(), subHeader.headerVersion(),
                                        sub.data(), subHeader.apiVersion())));
        Single<KafkaFrame> sent =
                broker == null
                        ? sender.send(clusterIndex, frame)
                        : sender.send(clusterIndex, broker, frame);
        return sent.map(responseFrame -> {
                    ListGroupsResponse response = (ListGroupsResponse) responseFrame.responseBody(subHeader);
                    return response.data();
                })
                .onErrorReturn(err -> {
                    execCtx.withLogger(log).debug(
                            "LIST_GROUPS to broker {} of cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE",
                            broker, clusterIndex, err.toString());
                    return new ListGroupsResponseData().setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code());
                });
    }

    /**
     * Dedupe by effective group id; the first-seen entry wins when the same
     * group appears more than once. The first non-NONE error code and the
     * largest throttle time are kept.
     */
    private ListGroupsResponseData mergeResults(KafkaExecutionContextInternal execCtx,
                                                  List<ListGroupsResponseData> answers) {
        Map<String, ListGroupsResponseData.ListedGroup> deduped = new LinkedHashMap<>();
        // The error that wins is the first non-NONE one in answer order, not the most severe.
        short firstError = Errors.NONE.code();
        int throttleTimeMs = 0;
        for (ListGroupsResponseData data : answers) {
            if (data.errorCode() != Errors.NONE.code() && firstError == Errors.NONE.code()) {
                firstError = data.errorCode();
            }
            if (data.throttleTimeMs() > throttleTimeMs) {
                throttleTimeMs = data.throttleTimeMs();
            }
            if (data.groups() == null) {
                continue;
            }
            for (ListGroupsResponseData.ListedGroup g : data.groups()) {
                // A null result means the backend id is not a shadow name, so it is kept as is. A
                // shadow id seen on two clusters and the plain client id all collapse to one
                // entry.
                String effectiveId = ShadowNamer.clientGroupId(g.groupId());
                if (effectiveId == null) {
                    effectiveId = g.groupId();
                }
                ListGroupsResponseData.ListedGroup existing = deduped.get(effectiveId);
                if (existing == null) {
                    // A copy is stored so the backend's object is never mutated and the entry
                    // carries the client id.
                    deduped.put(effectiveId, copyWithGroupId(g, effectiveId));
                    continue;
                }
                // Same group id seen again: keep the first-seen entry.
                if (!Objects.equals(existing.groupState(), g.groupState())) {
                    execCtx.withLogger(log).debug(
                            "ListGroups merge: shadow groupState divergence on group '{}' ({} vs {}); keeping first-seen value",
                            effectiveId, existing.groupState(), g.groupState());
                }
            }
        }
        ListGroupsResponseData merged = new ListGroupsResponseData()
                .setErrorCode(firstError)
                .setThrottleTimeMs(throttleTimeMs);
        // LinkedHashMap keeps first-seen order in the merged list.
        merged.groups().addAll(deduped.values());
        return merged;
    }

    /**
     * Only these four fields are carried over; any other field of the listed group keeps its
     * default.
     */
    private static ListGroupsResponseData.ListedGroup copyWithGroupId(ListGroupsResponseData.ListedGroup source,
                                                                       String groupId) {
        return new ListGroupsResponseData.ListedGroup()
                .setGroupId(groupId)
                .setProtocolType(source.protocolType())
                .setGroupState(source.groupState())
                .setGroupType(source.groupType());
    }
}
