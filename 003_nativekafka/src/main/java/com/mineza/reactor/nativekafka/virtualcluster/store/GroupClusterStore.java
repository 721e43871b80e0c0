/*
 * Keeps the index of each group's backend cluster in a concurrent map keyed by API and group id.
 * Each Rx method touches the map only on subscription.
 */
package com.mineza.reactor.nativekafka.virtualcluster.store;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend cluster each consumer group is pinned to, by API and group id; in memory.
 */
public class GroupClusterStore {

    private final Map<Key, Integer> clusters = new ConcurrentHashMap<>();

    public Maybe<Integer> rxGet(String apiId, String groupId) {
        // Completes empty when no cluster is recorded, because fromCallable treats a null result
        // as empty.
        return Maybe.fromCallable(() -> clusters.get(new Key(apiId, groupId)));
    }

    public Completable rxPut(String apiId, String groupId, int clusterIndex) {
        // A second put for the same API and group replaces the earlier index.
        return Completable.fromRunnable(() -> clusters.put(new Key(apiId, groupId), clusterIndex));
    }

    public Completable rxEvict(String apiId, String groupId) {
        return Completable.fromRunnable(() -> clusters.remove(new Key(apiId, groupId)));
    }

    private record Key(String apiId, String groupId) {}
}
