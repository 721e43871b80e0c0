package com.mineza.reactor.nativekafka.virtualcluster.identity;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

import org.slf4j.Logger;

/**
 * Partitioning of the virtual broker-id space across backend clusters so that
 * per-backend broker ids never collide.
 * <p>
 * Two regions partition the id space:
 * <ul>
 *   <li><b>The def path — small ids.</b> Cluster <i>i</i> owns
 *       <b>[(i+1)&middot;{@value #RANGE_SIZE}, (i+2)&middot;{@value #RANGE_SIZE})</b>, so cluster
 *       0 owns [10000-19999], cluster 1 owns [20000-29999], etc. A virtual id maps back to
 *       {@code (cluster, real broker)} with pure division / modulo — {@code real = v % 10000},
 *       {@code cluster = v / 10000 - 1}.</li>
 *   <li><b>The hashed fallback — one band above the def space.</b> A real broker id too large for
 *       the def path is mixed to a <em>stable</em> id in {@code [HASHED_FLOOR, INT_MAX]}, recorded in
 *       a table for reverse lookup (an id could collide, so this is logged). The def path never emits
 *       an id at or above {@code HASHED_FLOOR}, and the hashed band never falls below it.</li>
 * </ul>
 * Reverse lookup serves both halves: ids below {@code HASHED_FLOOR} decode via
 * {@code %10000}/{@code /10000}; ids in the hashed band resolve via the hash table.
 */
public class VirtualBrokerIdMapper {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(VirtualBrokerIdMapper.class);

    /** Size of each cluster's id band: cluster 0 owns [RANGE_SIZE, 2*RANGE_SIZE), etc. */
    public static final int RANGE_SIZE = 10_000;

    /** First id of the hashed band — one band above the def-path space [RANGE_SIZE, HASHED_FLOOR). */
    public static final int HASHED_FLOOR = 1_000_000_000;

    /** Largest clusterCount supported: the def-path band must end below HASHED_FLOOR. */
    public static final int MAX_CLUSTERS = HASHED_FLOOR / RANGE_SIZE - 1;

    private static final long HASHED_SPAN = (long) Integer.MAX_VALUE - HASHED_FLOOR + 1;

    /** A backend cluster index and real broker id. */
    public record BackendBroker(int clusterIndex, int realBrokerId) {}

    private final int clusterCount;

    /** Stable hashed id -> backend, in the band above the def path; recorded for reverse lookup. */
    private final Map<Integer, BackendBroker> hashedBrokers = new ConcurrentHashMap<>();

    private final Set<String> loggedCollisions = ConcurrentHashMap.newKeySet();

    public VirtualBrokerIdMapper(int clusterCount) {
        if (clusterCount < 1 || clusterCount > MAX_CLUSTERS) {
            throw new IllegalArgumentException("clusterCount must be in [1, " + MAX_CLUSTERS + "], got " + clusterCount);
        }
        this.clusterCount = clusterCount;
    }

    /**
     * Encodes {@code realBrokerId} from cluster {@code clusterIndex} into a virtual id unique
     * across the gateway.
     * <ul>
     *   <li>Def path (small {@code realBrokerId}, &lt; {@value #RANGE_SIZE}): {@code virtual =
     *       (clusterIndex+1)*RANGE_SIZE + realBrokerId} — pure, recoverable arithmetic. Cluster
     *       <i>i</i> owns [(i+1)*RANGE_SIZE, (i+2)*RANGE_SIZE).</li>
     *   <li>Hashed fallback: larger ids collapse to a stable id in [HASHED_FLOOR, INT_MAX],
     *       recorded for reverse lookup.</li>
     * </ul>
     */
    public int toVirtual(int clusterIndex, int realBrokerId) {
        validateClusterIndex(clusterIndex);
        validateRealBrokerId(realBrokerId);

        if (realBrokerId < RANGE_SIZE) {
            return (clusterIndex + 1) * RANGE_SIZE + realBrokerId;
        }

        // Def path can't represent it — collapse to a stable hashed id above the def-path band
        // rather than emit one that collides with an in-range value. A hash collision (two backends
        // mapping to one id) cannot happen silently: the first allocation records here, the second
        // finds a foreign owner and is logged — lookups by that id then resolve to the recorded owner.
        int virtualBrokerId = hash(clusterIndex, realBrokerId);
        BackendBroker broker = new BackendBroker(clusterIndex, realBrokerId);
        BackendBroker owner = hashedBrokers.putIfAbsent(virtualBrokerId, broker);
        if (owner != null && !owner.equals(broker) && loggedCollisions.add(owner + "/" + broker)) {
            log.error(
                "Virtual broker id {} collides: backend {} broker {} and backend {} broker {} hash to the same id. "
                    + "Connections to that id reach backend {} broker {}.",
                virtualBrokerId,
                owner.clusterIndex(),
                owner.realBrokerId(),
                clusterIndex,
                realBrokerId,
                owner.clusterIndex(),
                owner.realBrokerId()
            );
        }
        return virtualBrokerId;
    }

    /**
     * Recovers the backend-local real broker id from a virtual id — branching on which region
     * the id falls in: ids below {@code HASHED_FLOOR} are validated against this mapper's range
     * and derived with {@code % RANGE_SIZE}; the band above it resolves via the hashed-broker
     * table. Throws {@link IllegalArgumentException} for an id outside this mapper's ranges, or
     * a band id this mapper never hashed.
     */
    public int toRealBrokerId(int virtualBrokerId) {
        if (virtualBrokerId >= HASHED_FLOOR) {
            return hashedBroker(virtualBrokerId).realBrokerId();
        }
        validateVirtualBrokerId(virtualBrokerId);
        return virtualBrokerId % RANGE_SIZE;
    }

    /**
     * Recovers the owning backend cluster from a virtual id; same validation and region
     * dispatch as {@link #toRealBrokerId(int)}.
     */
    public int toClusterIndex(int virtualBrokerId) {
        if (virtualBrokerId >= HASHED_FLOOR) {
            return hashedBroker(virtualBrokerId).clusterIndex();
        }
        validateVirtualBrokerId(virtualBrokerId);
        return virtualBrokerId / RANGE_SIZE - 1;
    }

    /**
     * Strict reverse lookup: the small-int range yields the mapped backend; the hashed band
     * resolves via the hashed-broker table. Empty = not an id handed out.
     */
    public Optional<BackendBroker> lookup(int virtualBrokerId) {
        if (virtualBrokerId >= HASHED_FLOOR) {
            return Optional.ofNullable(hashedBrokers.get(virtualBrokerId));
        }
        int cluster = virtualBrokerId / RANGE_SIZE - 1;
        if (virtualBrokerId < RANGE_SIZE || cluster >= clusterCount) {
            return Optional.empty();
        }
        return Optional.of(new BackendBroker(cluster, virtualBrokerId % RANGE_SIZE));
    }

    /** Drops hashed entries whose backend is not in {@code liveBrokers}. */
    public void retainHashedBrokers(Set<BackendBroker> liveBrokers) {
        hashedBrokers.values().retainAll(liveBrokers);
    }

    /**
     * Whether {@code virtualBrokerId} is an id this mapper handed out — the small-int range
     * ([RANGE_SIZE, RANGE_SIZE*(1+clusterCount))) or a hashed band id this instance allocated.
     */
    public boolean isVirtualBrokerId(int virtualBrokerId) {
        if (virtualBrokerId >= HASHED_FLOOR) {
            return hashedBrokers.containsKey(virtualBrokerId);
        }
        int cluster = virtualBrokerId / RANGE_SIZE - 1;
        return cluster >= 0 && cluster < clusterCount;
    }

    /** Smallest id of the def-path range — where cluster 0's real broker id 0 maps. */
    public int lowestVirtualBrokerId() {
        return RANGE_SIZE;
    }

    /** Largest id {@code toVirtual} can produce on the def path: last cluster's band, broker 9999. */
    public int highestVirtualBrokerId() {
        return (clusterCount + 1) * RANGE_SIZE - 1;
    }

    /** 64-bit mix of (cluster, real broker) into the hashed band above the def path. */
    private static int hash(int clusterIndex, int realBrokerId) {
        long h = ((long) clusterIndex << 32) | (realBrokerId & 0xFFFFFFFFL);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (int) (HASHED_FLOOR + Math.floorMod(h, HASHED_SPAN));
    }

    private void validateClusterIndex(int clusterIndex) {
        if (clusterIndex < 0 || clusterIndex >= clusterCount) {
            throw new IllegalArgumentException("clusterIndex must be in [0, " + (clusterCount - 1) + "], got " + clusterIndex);
        }
    }

    private void validateRealBrokerId(int realBrokerId) {
        if (realBrokerId < 0) {
            throw new IllegalArgumentException("realBrokerId must not be negative, got " + realBrokerId);
        }
    }

    private BackendBroker hashedBroker(int virtualBrokerId) {
        BackendBroker broker = hashedBrokers.get(virtualBrokerId);
        if (broker == null) {
            throw new IllegalArgumentException(
                "virtualBrokerId " + virtualBrokerId + " is not a hashed id this mapper handed out"
            );
        }
        return broker;
    }

    /** Rejects an id that is neither in this mapper's ranges nor a hashed id it handed out. */
    private void validateVirtualBrokerId(int virtualBrokerId) {
        if (!isVirtualBrokerId(virtualBrokerId)) {
            throw new IllegalArgumentException(
                "virtualBrokerId " + virtualBrokerId + " is neither in this mapper's ranges nor a hashed id it handed out"
            );
        }
    }
}
