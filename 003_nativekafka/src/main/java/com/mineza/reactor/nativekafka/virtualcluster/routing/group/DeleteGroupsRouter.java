package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.ShadowNamer;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.DeleteGroupsRequestData;
import org.apache.kafka.common.message.DeleteGroupsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.apache.kafka.common.requests.DeleteGroupsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Routes {@code ApiKey.DELETE_GROUPS} across pinned and multiplexed group_ids.
 * Splits the request by routing target, forwards each per-cluster
 * sub-request with rewritten names, merges the per-cluster results back in the
 * client's input order, and evicts pin/cluster state for groups whose result is
 * {@code NONE_ERROR}.
 */
public class DeleteGroupsRouter {

	private static final Logger log = NodeLoggerFactory.getLogger(DeleteGroupsRouter.class);

	private final String apiId;
	private final GroupMultiplexStore multiplexStore;
	private final GroupClusterRouter groupClusterRouter;

	public DeleteGroupsRouter(String apiId, GroupMultiplexStore multiplexStore, GroupClusterRouter groupClusterRouter) {
		this.apiId = apiId;
		this.multiplexStore = multiplexStore;
		this.groupClusterRouter = groupClusterRouter;
	}

	public Completable handle(
		KafkaExecutionContextInternal execCtx,
		KafkaServerSocket client,
		KafkaFrame request,
		ClusterRequestSender sender,
		int boundCluster
	) {
		RequestHeader header = request.requestHeader();
		DeleteGroupsRequest body = (DeleteGroupsRequest) request.requestBody();

		// A null list is treated as empty. The copy fixes the client's order for the merge step.
		List<String> clientGroupIds = body.data().groupsNames() == null ? List.of() : new ArrayList<>(body.data().groupsNames());

		// An empty request is answered locally without contacting the store or any cluster.
		if (clientGroupIds.isEmpty()) {
			return RouterFrames.writeResponse(execCtx, client, header, new DeleteGroupsResponseData());
		}

		return GroupPlacement.of(clientGroupIds, multiplexStore, apiId, groupClusterRouter, boundCluster).flatMapCompletable(placements -> {
			// Group the requested groups by destination cluster. A multiplexed group
			// contributes one shadow per cluster it lives on; a pinned group contributes
			// to exactly one cluster. We keep an inverse map so the response can be
			// rewritten back to client-visible group_ids.
			Map<Integer, LinkedHashMap<String, String>> perCluster = new TreeMap<>();
			for (GroupPlacement placement : placements) {
				String clientGroupId = placement.clientGroupId();
				if (placement.multiplexed()) {
					for (int ci : placement.multiplexClusters()) {
						String shadow = ShadowNamer.groupId(clientGroupId, ci);
						perCluster.computeIfAbsent(ci, k -> new LinkedHashMap<>()).put(shadow, clientGroupId);
					}
				} else {
					perCluster.computeIfAbsent(placement.target(), k -> new LinkedHashMap<>()).put(clientGroupId, clientGroupId);
				}
			}

			List<Single<List<DeleteGroupsResponseData.DeletableGroupResult>>> calls = new ArrayList<>();
			for (Map.Entry<Integer, LinkedHashMap<String, String>> entry : perCluster.entrySet()) {
				int clusterIndex = entry.getKey();
				LinkedHashMap<String, String> scope = entry.getValue();
				// Each shadow/group_id is forwarded and awaited independently.
				for (Map.Entry<String, String> group : scope.entrySet()) {
					// One group per sub-request keeps the scope map, the reverse lookup and any
					// error stamping limited to that single group.
					LinkedHashMap<String, String> single = new LinkedHashMap<>(Map.of(group.getKey(), group.getValue()));
					calls.add(forwardToCluster(execCtx, clusterIndex, single, header.apiVersion(), sender));
				}
			}

			// Zip cannot fail early here, because every call maps its errors to stamped results.
			return Single.zip(
				calls,
				results -> {
					List<List<DeleteGroupsResponseData.DeletableGroupResult>> typed = new ArrayList<>(results.length);
					for (Object o : results) {
						@SuppressWarnings("unchecked")
						List<DeleteGroupsResponseData.DeletableGroupResult> part = (List<DeleteGroupsResponseData.DeletableGroupResult>) o;
						typed.add(part);
					}
					return typed;
				}
			)
				.flatMap(results -> mergeAndEvict(clientGroupIds, results.toArray()))
				.flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, header, merged));
		});
	}

	/**
	 * Per-group fan-out. Each entry in scope is forwarded as a separate
	 * {@code ApiKey.DELETE_GROUPS} sub-request so a timeout or error
	 * only affects the offending group. Returns
	 * the per-group results with {@code group_id} already rewritten back to the
	 * client-visible id.
	 */
	private Single<List<DeleteGroupsResponseData.DeletableGroupResult>> forwardToCluster(
		KafkaExecutionContextInternal execCtx,
		int clusterIndex,
		LinkedHashMap<String, String> scope,
		short apiVersion,
		ClusterRequestSender sender
	) {
		DeleteGroupsRequestData data = new DeleteGroupsRequestData().setGroupsNames(new ArrayList<>(scope.keySet()));
		DeleteGroupsRequest sub = new DeleteGroupsRequest.Builder(data).build(apiVersion);
		RequestHeader subHeader = new RequestHeader(
			ApiKeys.DELETE_GROUPS,
			apiVersion,
			"kafka_gateway",
			KafkaRequestFactory.gatewayInternalCorrelationId()
		);
		KafkaFrame frame = KafkaFrame.create(
			Unpooled.wrappedBuffer(RequestUtils.serialize(subHeader.data(), subHeader.headerVersion(), sub.data(), subHeader.apiVersion()))
		);

		return sender
			.send(clusterIndex, frame)
			.timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
			.map(responseFrame -> {
				// The response is parsed with the sub-request header, so it is decoded at the same
				// apiVersion that was used to encode the request.
				DeleteGroupsResponse response = (DeleteGroupsResponse) responseFrame.responseBody(subHeader);
				List<DeleteGroupsResponseData.DeletableGroupResult> detached = new ArrayList<>(response.data().results().size());
				for (DeleteGroupsResponseData.DeletableGroupResult source : response.data().results()) {
					String clientGroupId = scope.get(source.groupId());
					// An id the backend returns that was never sent is passed through unchanged
					// rather than dropped.
					detached.add(copyResult(source, clientGroupId != null ? clientGroupId : source.groupId()));
				}
				return detached;
			})
			.onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, scope, err));
	}

	private static List<DeleteGroupsResponseData.DeletableGroupResult> stampClusterError(
		KafkaExecutionContextInternal execCtx,
		int clusterIndex,
		LinkedHashMap<String, String> scope,
		Throwable err
	) {
		execCtx
			.withLogger(log)
			.debug(
				"DeleteGroups fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per group",
				clusterIndex,
				err.toString()
			);
		// Rows carry the client-visible id (map value), not the shadow, so the merge groups them
		// with the results from other clusters.
		List<DeleteGroupsResponseData.DeletableGroupResult> stamped = new ArrayList<>(scope.size());
		for (Map.Entry<String, String> entry : scope.entrySet()) {
			stamped.add(
				new DeleteGroupsResponseData.DeletableGroupResult()
					.setGroupId(entry.getValue())
					.setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
			);
		}
		return stamped;
	}

	private Single<DeleteGroupsResponseData> mergeAndEvict(List<String> clientGroupIds, Object[] perClusterResults) {
		// Per group_id, fold per-cluster results (a multiplexed group contributes one
		// result per cluster). Worst non-NONE error code wins; pin and cluster state
		// are evicted only for NONE_ERROR results.
		Map<String, DeleteGroupsResponseData.DeletableGroupResult> byClientGroupId = new HashMap<>();
		for (Object obj : perClusterResults) {
			List<DeleteGroupsResponseData.DeletableGroupResult> bucket = (List<DeleteGroupsResponseData.DeletableGroupResult>) obj;
			for (DeleteGroupsResponseData.DeletableGroupResult r : bucket) {
				DeleteGroupsResponseData.DeletableGroupResult existing = byClientGroupId.get(r.groupId());
				if (existing == null) {
					byClientGroupId.put(r.groupId(), r);
				} else {
					// For multiplex groups we keep the worst code: a non-NONE error from
					// any cluster trumps NONE_ERROR. Otherwise fold the per-cluster
					// success results into a single NONE_ERROR row.
					if (existing.errorCode() == Errors.NONE.code() && r.errorCode() != Errors.NONE.code()) {
						existing.setErrorCode(r.errorCode());
					}
				}
			}
		}

		DeleteGroupsResponseData data = new DeleteGroupsResponseData();
		DeleteGroupsResponseData.DeletableGroupResultCollection results =
			new DeleteGroupsResponseData.DeletableGroupResultCollection();

		List<Completable> evictions = new ArrayList<>();

		for (String clientGroupId : clientGroupIds) {
			// Removing rather than reading means a group_id the client repeated gets a row only at
			// its first position. Ids with no result at all are left out of the response.
			DeleteGroupsResponseData.DeletableGroupResult r = byClientGroupId.remove(clientGroupId);
			if (r == null) {
				continue;
			}
			results.add(r);
			if (r.errorCode() == Errors.NONE.code()) {
				// Pin and multiplex state are dropped only when every cluster reported NONE, so a
				// partially failed delete keeps its routing for a retry.
				evictions.add(groupClusterRouter.invalidate(clientGroupId));
				evictions.add(multiplexStore.rxRemoveClusters(apiId, clientGroupId));
			}
		}

		data.setResults(results);
		// Evictions run one after another before the response is built. If any of them errors, the
		// error propagates and no response frame is written.
		return Completable.concat(evictions).andThen(Single.just(data));
	}

	private static DeleteGroupsResponseData.DeletableGroupResult copyResult(
		DeleteGroupsResponseData.DeletableGroupResult source,
		String clientGroupId
	) {
		return new DeleteGroupsResponseData.DeletableGroupResult().setGroupId(clientGroupId).setErrorCode(source.errorCode());
	}
}
