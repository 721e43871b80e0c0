package com.mineza.reactor.nativekafka.virtualcluster.identity;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper.BackendBroker;

import org.junit.jupiter.api.Test;

/**
 * Virtual broker ids of several backends never collide, and each leads back to its backend and real broker.
 */
class VirtualBrokerIdMapperTest {

    @Test
    void virtual_ids_lead_back_to_their_backend_broker() {
        VirtualBrokerIdMapper mapper = new VirtualBrokerIdMapper(2);

        // Small ids: one band of 10000 per backend.
        assertThat(mapper.toVirtual(0, 1)).isEqualTo(10_001);
        assertThat(mapper.toVirtual(1, 1)).isEqualTo(20_001);
        assertThat(mapper.lookup(20_001)).contains(new BackendBroker(1, 1));
        assertThat(mapper.toClusterIndex(20_001)).isEqualTo(1);
        assertThat(mapper.toRealBrokerId(20_001)).isEqualTo(1);

        // Large ids: a stable hashed id above the bands, recorded for the way back.
        int hashed = mapper.toVirtual(1, 123_456);
        assertThat(hashed).isGreaterThanOrEqualTo(VirtualBrokerIdMapper.HASHED_FLOOR).isEqualTo(mapper.toVirtual(1, 123_456));
        assertThat(mapper.lookup(hashed)).contains(new BackendBroker(1, 123_456));

        // Ids never handed out lead nowhere.
        assertThat(mapper.lookup(30_001)).isEmpty();
        assertThat(mapper.lookup(5)).isEmpty();
        assertThat(mapper.lookup(hashed == Integer.MAX_VALUE ? hashed - 1 : hashed + 1)).isEmpty();
    }
}
