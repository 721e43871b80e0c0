package com.mineza.reactor.nativekafka.virtualcluster.store;

import com.github.benmanes.caffeine.cache.Cache;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.ConsumerGroupMembership;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

/**
 * The multiplexed KIP-848 (ConsumerGroup) memberships of the gateway, by API, group and virtual
 * member id, in memory. Its members join the group index of the {@link GroupMultiplexStore} it is
 * given, so group placement and member resolution see them, and expire like the classic ones.
 */
public class ConsumerGroupMultiplexStore {

    private final GroupMultiplexStore index;
    private final Cache<GroupMultiplexStore.MemberKey, ConsumerGroupMembership> memberships;

    public ConsumerGroupMultiplexStore(GroupMultiplexStore index) {
        this.index = index;
        this.memberships = index.newMembershipCache();
    }

    public Maybe<ConsumerGroupMembership> rxGet(String apiId, String groupId, String virtualMemberId) {
        return Maybe.fromCallable(() -> memberships.getIfPresent(new GroupMultiplexStore.MemberKey(apiId, groupId, virtualMemberId)));
    }

    public Completable rxPut(String apiId, String groupId, ConsumerGroupMembership membership) {
        return Completable.fromRunnable(() -> {
            final var key = new GroupMultiplexStore.MemberKey(apiId, groupId, membership.virtualMemberId());
            memberships.put(key, membership);
            index.index(key, membership.shadowsByCluster().keySet());
        });
    }

    public Completable rxRemove(String apiId, String groupId, String virtualMemberId) {
        return Completable.fromRunnable(() -> {
            final var key = new GroupMultiplexStore.MemberKey(apiId, groupId, virtualMemberId);
            memberships.invalidate(key);
            index.unindex(key);
        });
    }
}
