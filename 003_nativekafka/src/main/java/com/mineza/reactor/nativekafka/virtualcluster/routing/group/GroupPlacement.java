package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Per-group placement: either the multiplexed clusters a single-group op
 * fans out to, or a single coordinator target for the group.
 */
record GroupPlacement(String clientGroupId, int[] multiplexClusters, int target) {

    /**
     * A routed placement always carries an empty array, so any non-empty set means multiplexed.
     */
    boolean multiplexed() {
        return multiplexClusters.length > 0;
    }

    /**
     * Places one group. A multiplexed group gets its full cluster set
     * ({@code target} set to {@code boundCluster}); a routed group gets its
     * cached coordinator cluster, falling back to {@code boundCluster} when
     * the router has no cached entry.
     */
    static Single<GroupPlacement> of(String clientGroupId, GroupMultiplexStore multiplexStore, String apiId,
                                     GroupClusterRouter groupClusterRouter, int boundCluster) {
        // An empty cluster array from the store counts as not multiplexed and falls through to the
        // router. Single.defer keeps the cache lookup from being built unless the store path is
        // empty.
        return multiplexStore.rxClustersFor(apiId, clientGroupId)
                .filter(clusters -> clusters.length > 0)
                .map(clusters -> new GroupPlacement(clientGroupId, clusters, boundCluster))
                .switchIfEmpty(Single.defer(() ->
                        groupClusterRouter.getCachedCluster(clientGroupId)
                                .defaultIfEmpty(boundCluster)
                                .map(target -> new GroupPlacement(clientGroupId, new int[0], target))));
    }

    /** The ids of the multiplexed groups among the placements, in their order. */
    static List<String> multiplexedIds(List<GroupPlacement> placements) {
        return placements.stream().filter(GroupPlacement::multiplexed).map(GroupPlacement::clientGroupId).toList();
    }

    static Single<List<GroupPlacement>> of(List<String> clientGroupIds, GroupMultiplexStore multiplexStore,
                                           String apiId, GroupClusterRouter groupClusterRouter, int boundCluster) {
        // concatMapSingle places groups one at a time, so the list keeps input order and index i
        // matches clientGroupIds.get(i). A failure for one group fails the whole list.
        return Flowable.fromIterable(clientGroupIds)
                .concatMapSingle(clientGroupId ->
                        GroupPlacement.of(clientGroupId, multiplexStore, apiId, groupClusterRouter, boundCluster))
                .toList();
    }
}
