/*
 * Shares one GroupMultiplexStore with a ConsumerGroupMultiplexStore built on it, puts a classic
 * and a KIP-848 member into group g and a classic member into group other, then removes them one
 * by one and finally drops g. Each step is awaited with blockingAwait or blockingGet so that the
 * next assertion sees its effect.
 */
package com.mineza.reactor.nativekafka.virtualcluster.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.reactor.nativekafka.virtualcluster.multiplex.ConsumerGroupMembership;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexMembership;
import com.mineza.reactor.nativekafka.virtualcluster.multiplex.MultiplexMembership.ShadowBinding;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The group index follows the memberships put and removed, classic and KIP-848 alike: its client members while they
 * are members, the clusters their shadows were on until the group is dropped.
 */
class GroupMultiplexStoreTest {

    @Test
    void the_group_index_follows_put_and_remove() {
        GroupMultiplexStore classic = new GroupMultiplexStore();
        // Built on the classic store, so its puts and removes land in the same group index, which
        // is why gw-b appears in classic's member list.
        ConsumerGroupMultiplexStore consumer = new ConsumerGroupMultiplexStore(classic);

        classic.rxPut("api", "g", new MultiplexMembership("gw-a", 1, Map.of(2, new ShadowBinding("a2", 1), 0, new ShadowBinding("a0", 1)))).blockingAwait();
        consumer.rxPut("api", "g", new ConsumerGroupMembership("gw-b", 0, Map.of(1, new ConsumerGroupMembership.ShadowBinding("b1", 3, Map.of())))).blockingAwait();
        classic.rxPut("api", "other", new MultiplexMembership("gw-c", 1, Map.of(3, new ShadowBinding("c3", 1)))).blockingAwait();

        // Clusters come back sorted: gw-a's shadows on 2 and 0 plus gw-b's on 1 give 0, 1, 2,
        // while group other's cluster 3 stays apart.
        assertThat(classic.rxClustersFor("api", "g").blockingGet()).containsExactly(0, 1, 2);
        // Members come in put order, gw-a before gw-b, as each group's index entry is a
        // LinkedHashMap.
        assertThat(classic.rxClientMembersFor("api", "g").blockingGet()).containsExactly("gw-a", "gw-b");
        assertThat(classic.rxGet("api", "g", "gw-a").blockingGet().clientGenerationId()).isEqualTo(1);

        classic.rxRemove("api", "g", "gw-a").blockingAwait();
        assertThat(classic.rxGet("api", "g", "gw-a").blockingGet()).isNull();
        assertThat(classic.rxClientMembersFor("api", "g").blockingGet()).containsExactly("gw-b");

        consumer.rxRemove("api", "g", "gw-b").blockingAwait();
        // With its last member gone the group leaves the member index, so the Maybe completes
        // empty instead of giving an empty array.
        assertThat(classic.rxClientMembersFor("api", "g").isEmpty().blockingGet()).isTrue();
        // an empty group is still multiplexed on its clusters, until it is dropped
        assertThat(classic.rxClustersFor("api", "g").blockingGet()).containsExactly(0, 1, 2);
        assertThat(classic.rxClustersFor("api", "other").blockingGet()).containsExactly(3);

        // Drops g alone; group other keeps its cluster.
        classic.rxRemoveClusters("api", "g").blockingAwait();
        assertThat(classic.rxClustersFor("api", "g").isEmpty().blockingGet()).isTrue();
        assertThat(classic.rxClustersFor("api", "other").blockingGet()).containsExactly(3);
    }
}
