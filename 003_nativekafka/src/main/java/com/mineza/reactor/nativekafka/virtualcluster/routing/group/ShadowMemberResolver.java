package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.virtualcluster.multiplex.ConsumerGroupMembership;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexMembership;
import com.mineza.reactor.nativekafka.virtualcluster.store.ConsumerGroupMultiplexStore;
import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves backend shadow member_ids back to the client member_ids recorded in the multiplex stores.
 *
 * <p>Walks every client member of the group and returns the mapping
 * shadowMemberId &rarr; clientMemberId. Checks the classic {@link MultiplexMembership} index and, when a
 * {@link ConsumerGroupMultiplexStore} is supplied, falls back to the ConsumerGroup index for members
 * the classic store does not know.
 */
public final class ShadowMemberResolver {

    private ShadowMemberResolver() {}

    public static Single<Map<String, String>> shadowToClientMemberIds(
        final GroupMultiplexStore store,
        final String apiId,
        final String groupId
    ) {
        return shadowToClientMemberIds(store, null, apiId, groupId);
    }

    /**
     * Members are processed in store order. A member found in neither store adds nothing. If two
     * members map the same shadow id, putAll keeps the later member.
     */
    public static Single<Map<String, String>> shadowToClientMemberIds(
        final GroupMultiplexStore store,
        final ConsumerGroupMultiplexStore consumerStore,
        final String apiId,
        final String groupId
    ) {
        return store
            .rxClientMembersFor(apiId, groupId)
            .flattenAsFlowable(clientMembers -> List.of(clientMembers))
            .concatMapMaybe(
                clientMemberId -> shadowMemberIdsOf(store, consumerStore, apiId, groupId, clientMemberId)
            )
            .collect(LinkedHashMap<String, String>::new, Map::putAll)
            .map(mapping -> mapping);
    }

    private static Maybe<Map<String, String>> shadowMemberIdsOf(
        final GroupMultiplexStore store,
        final ConsumerGroupMultiplexStore consumerStore,
        final String apiId,
        final String groupId,
        final String clientMemberId
    ) {
        // Gives one entry per cluster binding, each pointing back to the same client member.
        final Maybe<Map<String, String>> classic = store
            .rxGet(apiId, groupId, clientMemberId)
            .map(membership -> {
                final Map<String, String> mapping = new LinkedHashMap<>();
                for (MultiplexMembership.ShadowBinding binding : membership.shadowsByCluster().values()) {
                    mapping.put(binding.shadowMemberId(), clientMemberId);
                }
                return mapping;
            });
        // With no ConsumerGroup store, only the classic index is consulted. This is always the
        // case for the three-argument overload.
        if (consumerStore == null) return classic;
        // This lookup runs only when the classic lookup completes empty. A classic entry, even one
        // with no bindings, takes precedence.
        final Maybe<Map<String, String>> nextGen = consumerStore
            .rxGet(apiId, groupId, clientMemberId)
            .map(membership -> {
                final Map<String, String> mapping = new LinkedHashMap<>();
                for (ConsumerGroupMembership.ShadowBinding binding : membership.shadowsByCluster().values()) {
                    mapping.put(binding.shadowMemberId(), clientMemberId);
                }
                return mapping;
            });
        // Fall back to the ConsumerGroup index when the classic store has no entry for this member.
        return classic.switchIfEmpty(nextGen);
    }
}
