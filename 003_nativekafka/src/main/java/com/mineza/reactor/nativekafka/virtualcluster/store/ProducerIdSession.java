package com.mineza.reactor.nativekafka.virtualcluster.store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The producer id the gateway handed a client, and the real producer id behind it on each backend
 * cluster.
 *
 * @param virtualPid             the producer id the client knows
 * @param virtualEpoch           the producer epoch the client knows
 * @param realByCluster          cluster index → the producer id and epoch obtained there
 * @param transactionHomeCluster the cluster the producer's transactions are pinned to; null while
 *                               undecided
 * @param transactionTimeoutMs   the transaction timeout the client asked for; null when it asked
 *                               for none (non-transactional)
 */
public record ProducerIdSession(
    long virtualPid,
    short virtualEpoch,
    Map<Integer, ClusterPid> realByCluster,
    Integer transactionHomeCluster,
    Integer transactionTimeoutMs
) implements Serializable {

    /** A Kafka producer's default {@code transaction.timeout.ms}. */
    public static final int DEFAULT_TRANSACTION_TIMEOUT_MS = 60_000;

    public ProducerIdSession {
        realByCluster = Map.copyOf(realByCluster);
    }

    /** A session with no home cluster and no transaction timeout. */
    public ProducerIdSession(long virtualPid, short virtualEpoch, Map<Integer, ClusterPid> realByCluster) {
        this(virtualPid, virtualEpoch, realByCluster, null, null);
    }

    public int transactionTimeoutMsOrDefault() {
        return transactionTimeoutMs != null ? transactionTimeoutMs : DEFAULT_TRANSACTION_TIMEOUT_MS;
    }

    /** This session with its transactions pinned to {@code clusterIndex}. */
    public ProducerIdSession pinnedTo(int clusterIndex) {
        return new ProducerIdSession(virtualPid, virtualEpoch, realByCluster, clusterIndex, transactionTimeoutMs);
    }

    /** This session re-initialised on {@code clusterIndex}: the producer id obtained there, and pinned to it. */
    public ProducerIdSession reboundTo(int clusterIndex, ClusterPid clusterPid) {
        final Map<Integer, ClusterPid> real = new HashMap<>(realByCluster);
        real.put(clusterIndex, clusterPid);
        return new ProducerIdSession(virtualPid, virtualEpoch, real, clusterIndex, transactionTimeoutMs);
    }

    /** The producer id and epoch a backend cluster handed out. */
    public record ClusterPid(long realPid, short realEpoch) implements Serializable {}
}
