package com.mineza.reactor.nativekafka.virtualcluster.store;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexMembership;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classic multiplexed group memberships of the gateway, by API, group and client member id, in
 * memory; and the index of each group's client members and the clusters their shadows are on.
 * The index also holds the KIP-848 members of {@link ConsumerGroupMultiplexStore}. A membership
 * left unread for {@link #MEMBERSHIP_TTL} expires, and leaves the index with it. The clusters a
 * group was multiplexed on stay once its members are gone (its shadow groups and their offsets
 * stay on them), until {@link #rxRemoveClusters} drops the group, as deleting it does.
 */
public class GroupMultiplexStore {

    /** Longer than any session timeout a group coordinator allows by default (30 minutes). */
    public static final Duration MEMBERSHIP_TTL = Duration.ofMinutes(30);

    /** Group → client member id → clusters of its shadows, in the order the members were put. */
    private final Map<GroupKey, Map<String, Set<Integer>>> index = new ConcurrentHashMap<>();
    /** Group → every cluster its members' shadows were put on. */
    private final Map<GroupKey, Set<Integer>> clusters = new ConcurrentHashMap<>();
    private final Cache<MemberKey, MultiplexMembership> memberships = newMembershipCache();

    public Maybe<MultiplexMembership> rxGet(String apiId, String groupId, String clientMemberId) {
        return Maybe.fromCallable(() -> memberships.getIfPresent(new MemberKey(apiId, groupId, clientMemberId)));
    }

    public Completable rxPut(String apiId, String groupId, MultiplexMembership membership) {
        return Completable.fromRunnable(() -> {
            final MemberKey key = new MemberKey(apiId, groupId, membership.clientMemberId());
            memberships.put(key, membership);
            index(key, membership.shadowsByCluster().keySet());
        });
    }

    public Completable rxRemove(String apiId, String groupId, String clientMemberId) {
        return Completable.fromRunnable(() -> {
            final MemberKey key = new MemberKey(apiId, groupId, clientMemberId);
            memberships.invalidate(key);
            unindex(key);
        });
    }

    /** The clusters the group's members have had shadows on, ascending; empty when the group has none. */
    public Maybe<int[]> rxClustersFor(String apiId, String groupId) {
        return Maybe.fromCallable(() -> {
            final Set<Integer> groupClusters = clusters.get(new GroupKey(apiId, groupId));
            return groupClusters == null ? null : groupClusters.stream().sorted().mapToInt(Integer::intValue).toArray();
        });
    }

    /** The group's client member ids; empty when the group has none. */
    public Maybe<String[]> rxClientMembersFor(String apiId, String groupId) {
        return Maybe.fromCallable(() -> {
            final Map<String, Set<Integer>> members = index.get(new GroupKey(apiId, groupId));
            return members == null ? null : members.keySet().toArray(String[]::new);
        });
    }

    /** Drops the group from the index; its memberships stay until removed or expired. */
    public Completable rxRemoveClusters(String apiId, String groupId) {
        return Completable.fromRunnable(() -> {
            index.remove(new GroupKey(apiId, groupId));
            clusters.remove(new GroupKey(apiId, groupId));
        });
    }

    /** A membership cache whose expired entries leave this store's index. */
    <M> Cache<MemberKey, M> newMembershipCache() {
        return Caffeine.newBuilder().expireAfterAccess(MEMBERSHIP_TTL).<MemberKey, M>evictionListener((key, membership, cause) -> unindex(key)).build();
    }

    void index(MemberKey member, Set<Integer> clusters) {
        // Each change replaces the group's map, so readers never see one being changed.
        index.compute(member.group(), (group, members) -> {
            final Map<String, Set<Integer>> next = members == null ? new LinkedHashMap<>() : new LinkedHashMap<>(members);
            next.put(member.memberId(), Set.copyOf(clusters));
            return Collections.unmodifiableMap(next);
        });
        this.clusters.merge(member.group(), Set.copyOf(clusters), (known, added) -> {
            final Set<Integer> all = new TreeSet<>(known);
            all.addAll(added);
            return Set.copyOf(all);
        });
    }

    void unindex(MemberKey member) {
        index.computeIfPresent(member.group(), (group, members) -> {
            final Map<String, Set<Integer>> next = new LinkedHashMap<>(members);
            next.remove(member.memberId());
            return next.isEmpty() ? null : Collections.unmodifiableMap(next);
        });
    }

    record MemberKey(String apiId, String groupId, String memberId) {
        GroupKey group() {
            return new GroupKey(apiId, groupId);
        }
    }

    private record GroupKey(String apiId, String groupId) {}
}
