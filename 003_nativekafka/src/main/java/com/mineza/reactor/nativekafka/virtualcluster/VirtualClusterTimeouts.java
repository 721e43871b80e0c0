package com.mineza.reactor.nativekafka.virtualcluster;

import java.time.Duration;

/**
 * The time limits of the virtual cluster's calls to its backend clusters.
 */
public final class VirtualClusterTimeouts {

    /** One request forwarded to a backend broker, connection set-up included (a Kafka client's request timeout). */
    public static final Duration BACKEND_FORWARD = Duration.ofSeconds(30);

    /** One gateway-built call to a backend (admin, group and transaction sub-requests). */
    public static final Duration BACKEND_CALL = Duration.ofSeconds(30);

    /** The least a JoinGroup or SyncGroup parked in the coordinator's purgatory is given. */
    public static final Duration BACKEND_REBALANCE = Duration.ofSeconds(60);

    /** Added to the rebalance timeout a JoinGroup states, as a Kafka consumer does for its own JoinGroup. */
    public static final Duration BACKEND_REBALANCE_SLACK = Duration.ofSeconds(5);

    /** The most a JoinGroup is given, whatever rebalance timeout it states. */
    public static final Duration BACKEND_REBALANCE_CEILING = Duration.ofMinutes(10);

    /** One Metadata fetch of the merged metadata refresh. */
    public static final Duration METADATA_FETCH = Duration.ofSeconds(10);

    /** The pause before a retried backend call. */
    public static final Duration RETRY_BACKOFF = Duration.ofMillis(100);

    /** One shadow's ConsumerGroupHeartbeat of a multiplexed KIP-848 heartbeat. */
    public static final Duration SHADOW_HEARTBEAT = Duration.ofSeconds(10);

    private VirtualClusterTimeouts() {}
}
