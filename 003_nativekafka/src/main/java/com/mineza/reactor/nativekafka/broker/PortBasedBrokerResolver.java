package com.mineza.reactor.nativekafka.broker;

import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import com.mineza.reactor.nativekafka.acceptors.PortBasedKafkaAcceptor;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.message.MetadataResponseData.MetadataResponseBroker;
import org.slf4j.Logger;

/**
 * Routes each backend broker to a fixed gateway port derived from the plan's
 * port range. Slot tables are kept per plan.
 */
public class PortBasedBrokerResolver implements BrokerResolver {
    private static final Logger log = NodeLoggerFactory.getLogger(PortBasedBrokerResolver.class);

    private final String advertisedHost;

    /**
     * Per-plan broker slot table: planId &rarr; (backend nodeId &rarr; port
     * slot). Populated by {@link #populateSlots}, consulted by
     * {@link #getBrokerMapping}. Nodes are assigned slots in nodeId order, so
     * the mapping is stable while the backend topology is.
     */
    private final Map<String, Map<Integer, Integer>> slotsByPlan = new ConcurrentHashMap<>();

    /** The backend broker each gateway port was mapped to by {@link #getBrokerMapping}, consulted by {@link #getBroker}. */
    private final Map<Integer, BrokerAddress> brokersByPort = new ConcurrentHashMap<>();

    /**
     * Every broker is advertised under this one host; only the port tells them apart.
     */
    public PortBasedBrokerResolver(String advertisedHost) {
        this.advertisedHost = advertisedHost;
    }

    /**
     * Assigns a port slot to every broker of a metadata response, for the
     * plan behind this connection. If the discovered cluster is larger than
     * the plan's port range, excess brokers stay unmapped: they are logged
     * here and will be dropped as unreachable when their rewrite misses the
     * table.
     */
    public void populateSlots(List<MetadataResponseBroker> brokers, KafkaConnectionContextInternal ctx) {
        // Other acceptor types leave the slot tables untouched.
        final var acceptor = portAcceptor(ctx);
        if (acceptor == null) {
            return;
        }

        final int rangeStart = acceptor.getBrokerRangeStart();
        final int rangeEnd = acceptor.getBrokerRangeEnd();
        // The range is inclusive: 9100 to 9102 gives 3 slots.
        final int capacity = rangeEnd - rangeStart + 1;
        final String planId = acceptor.getPlanId();

        // Sorting makes slots independent of response order: nodes 5, 1, 3 get slots 0, 1, 2 as 1,
        // 3, 5.
        final List<MetadataResponseBroker> sorted = brokers.stream()
                .sorted(Comparator.comparingInt(MetadataResponseBroker::nodeId))
                .toList();
        if (sorted.size() > capacity) {
            ctx.withLogger(log).error(
                    "Backend has {} brokers but plan {} port range [{}-{}] only supports {}. "
                            + "Excess brokers will be unmappable.",
                    sorted.size(), planId, rangeStart, rangeEnd, capacity);
        }

        final var slots = new HashMap<Integer, Integer>();
        // Brokers beyond the capacity get no slot.
        for (int i = 0; i < sorted.size() && i < capacity; i++) {
            slots.put(sorted.get(i).nodeId(), i);
        }
        // The plan's whole table is replaced, so a broker missing from the latest response loses
        // its slot.
        slotsByPlan.put(planId, slots);
        ctx.withLogger(log).debug("Populated slot table for plan {} with {} entries.", planId, sorted.size());
    }

    /**
     * Whether the slot table of the plan {@code planId} has a broker assigned
     * to slot {@code slotIndex}.
     */
    public boolean hasSlot(String planId, int slotIndex) {
        final Map<Integer, Integer> slots = slotsByPlan.get(planId);
        // Linear scan over the plan's table.
        return slots != null && slots.containsValue(slotIndex);
    }

    @Override
    public BrokerMapping getBrokerMapping(BrokerAddress kafkaBrokerAddress, int brokerNodeId, KafkaConnectionContextInternal ctx) {
        final var acceptor = portAcceptor(ctx);
        if (acceptor == null) {
            ctx.withLogger(log).error("No PortBasedKafkaAcceptor on connection — cannot resolve broker {}.", brokerNodeId);
            return null;
        }

        final Map<Integer, Integer> slots = slotsByPlan.get(acceptor.getPlanId());
        // Null when no table was populated for the plan yet, or the node got no slot.
        final Integer slot = slots == null ? null : slots.get(brokerNodeId);
        if (slot == null) {
            ctx.withLogger(log).error("No slot mapping for broker nodeId {} on plan {} — broker will be unreachable.",
                    brokerNodeId, acceptor.getPlanId());
            return null;
        }

        // Example: range start 9100 and slot 2 give port 9102.
        final int port = acceptor.getBrokerRangeStart() + slot;
        brokersByPort.put(port, kafkaBrokerAddress);
        return new BrokerMapping(kafkaBrokerAddress, new BrokerAddress(advertisedHost, port));
    }

    @Override
    public BrokerAddress getBroker(String sniHost, int requestedPort, BrokerAddress defaultBrokerAddress) {
        // Routing is by port, so the SNI host is not consulted. A port no broker was mapped to yet (the bootstrap
        // port) goes to a bootstrap broker.
        return brokersByPort.getOrDefault(requestedPort, defaultBrokerAddress);
    }

    private static PortBasedKafkaAcceptor portAcceptor(KafkaConnectionContextInternal ctx) {
        final KafkaAcceptor acceptor = (KafkaAcceptor) ctx.getInternalAttribute("ATTR_KAFKA_ACCEPTOR");
        // Any other acceptor type, or no acceptor, yields null.
        return acceptor instanceof PortBasedKafkaAcceptor pba ? pba : null;
    }
}
