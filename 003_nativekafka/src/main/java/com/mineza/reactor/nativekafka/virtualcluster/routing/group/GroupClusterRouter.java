package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.virtualcluster.multicluster.MultiClusterDescribeGroupsHandler;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupClusterStore;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Resolves a {@code groupId} to a 0-based cluster index. Three rules, in order:
 *
 * <ol>
 *   <li>If {@link GroupClusterStore} already has a mapping for this API +
 *       group, return it.</li>
 *   <li>If a {@link MultiClusterDescribeGroupsHandler} probe is wired in and a
 *       sender is given, probe the clusters and pick the one the group was found
 *       on. If no cluster claims the group yet, fall back to
 *       {@code hash(groupId)} restricted to reachable clusters. The chosen
 *       cluster is stored.</li>
 *   <li>Otherwise: pure {@code hash(groupId, clusterCount)}.</li>
 * </ol>
 */
public class GroupClusterRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(GroupClusterRouter.class);

    private final GroupClusterStore store;

    private final String apiId;

    private final int clusterCount;

    private final MultiClusterDescribeGroupsHandler probe; // nullable

    public GroupClusterRouter(
        GroupClusterStore store,
        String apiId,
        int clusterCount,
        MultiClusterDescribeGroupsHandler probe
    ) {
        // A count of zero would make floorMod divide by zero in hashFallback, so it is rejected
        // here.
        if (clusterCount <= 0) {
            throw new IllegalArgumentException("clusterCount must be > 0, got " + clusterCount);
        }
        this.store = store;
        this.apiId = apiId;
        this.clusterCount = clusterCount;
        this.probe = probe;
    }

    /**
     * Resolves {@code groupId} to a backend cluster index: the stored mapping if
     * any, otherwise a pure {@code hash(groupId, clusterCount)}.
     */
    public Single<Integer> resolve(String groupId) {
        return resolve(null, groupId, null);
    }

    /**
     * Resolves {@code groupId} to a backend cluster index, using the stored mapping if any.
     *
     * <p>When the sender is non-null AND a {@link MultiClusterDescribeGroupsHandler}
     * was wired, the fallback step issues a {@code DescribeGroups} probe via the
     * sender. Otherwise the fallback is pure {@code hash(groupId, clusterCount)} —
     * the same behaviour as {@link #resolve(String)}.
     */
    public Single<Integer> resolve(
        KafkaConnectionContextInternal ctx,
        String groupId,
        ClusterRequestSender sender
    ) {
        // The uncached path runs only when the store has no mapping. defer keeps the probe from
        // being built until that happens.
        return store
            .rxGet(apiId, groupId)
            .switchIfEmpty(Single.defer(() -> resolveUncached(ctx, groupId, sender)));
    }

    /**
     * Uncached fallback: reactive probe (when wired) OR pure hash. The probe's
     * result becomes the cached target via {@link GroupClusterStore#rxPut}; a pure
     * hash fallback is not cached.
     */
    private Single<Integer> resolveUncached(
        KafkaConnectionContextInternal ctx,
        String groupId,
        ClusterRequestSender sender
    ) {
        // Without a probe or sender, the hash result is returned but not stored, so it is computed
        // again on every resolve.
        if (probe == null || sender == null) {
            return Single.just(hashFallback(groupId));
        }
        return probe
            .probe(ctx, clusterCount, groupId, sender)
            .flatMap(result -> {
                final int cluster = result
                    .foundOn()
                    .orElseGet(() -> hashAmongReachable(groupId, result.reachable()));
                // The chosen cluster is emitted only after the store write completes. If that
                // write fails, the whole resolve fails.
                return store.rxPut(apiId, groupId, cluster).andThen(Single.just(cluster));
            });
    }

    public Maybe<Integer> getCachedCluster(String groupId) {
        return store.rxGet(apiId, groupId);
    }

    public Completable cacheCluster(String groupId, int clusterIndex) {
        // The bounds check throws on the calling thread instead of returning an erroring
        // Completable.
        if (clusterIndex < 0 || clusterIndex >= clusterCount) {
            throw new IllegalArgumentException(
                "clusterIndex " + clusterIndex + " out of range [0, " + clusterCount + ")"
            );
        }
        return store.rxPut(apiId, groupId, clusterIndex);
    }

    public Completable invalidate(String groupId) {
        return store.rxEvict(apiId, groupId);
    }

    public int hashFallback(String groupId) {
        // floorMod keeps the result in [0, clusterCount) even for a negative hashCode. For
        // example, hashCode -7 with 3 clusters gives 2, where % would give -1.
        return Math.floorMod(groupId.hashCode(), clusterCount);
    }

    /**
     * Hash placement among the reachable clusters, taken in ascending order. An empty
     * set falls back to the unrestricted {@link #hashFallback}.
     */
    int hashAmongReachable(String groupId, Set<Integer> reachable) {
        if (reachable.isEmpty()) {
            return hashFallback(groupId);
        }
        // Sorting makes the same reachable set always pick the same cluster, whatever the set's
        // iteration order. For example, with {2, 0} and hashCode 5, the list is [0, 2], the index
        // is 1, and the result is cluster 2.
        final List<Integer> ordered = reachable.stream().sorted().toList();
        final int idx = Math.floorMod(groupId.hashCode(), ordered.size());
        return ordered.get(idx);
    }

    public int clusterCount() {
        return clusterCount;
    }
}
