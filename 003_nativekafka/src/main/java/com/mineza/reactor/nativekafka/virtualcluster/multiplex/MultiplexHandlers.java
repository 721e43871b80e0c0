package com.mineza.reactor.nativekafka.virtualcluster.multiplex;

import com.mineza.reactor.nativekafka.virtualcluster.store.GroupMultiplexStore;

/** Bundle of the classic+CG multiplex handlers + store + the {@code apiId} they serve. */
public record MultiplexHandlers(
    String apiId,
    GroupMultiplexStore store,
    MultiplexJoinGroupHandler joinGroup,
    MultiplexSyncGroupHandler syncGroup,
    MultiplexHeartbeatHandler heartbeat,
    MultiplexOffsetHandler offset,
    MultiplexLeaveGroupHandler leaveGroup,
    MultiplexConsumerGroupHeartbeatHandler consumerGroupHeartbeat) {}
