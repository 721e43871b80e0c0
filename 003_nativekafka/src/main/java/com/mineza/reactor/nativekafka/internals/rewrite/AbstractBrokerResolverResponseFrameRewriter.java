package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Base class for rewriters of responses whose payload lists backend brokers. Each instance handles
 * exactly one API key.
 */
public abstract class AbstractBrokerResolverResponseFrameRewriter<T extends AbstractResponse> extends AbstractResponseFrameRewriter<T> {

    private static final Logger log = NodeLoggerFactory.getLogger(AbstractBrokerResolverResponseFrameRewriter.class);

    /**
     * Takes the backend address, the node id and the connection, and returns null for a broker it
     * does not know.
     */
    protected final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver;

    private final ApiKeys apiKey;

    /**
     * @param apiKey the {@code apiKey} that this rewriter applies to.
     * @param brokerResolver the resolver that maps broker address and node identifier to the gateway broker address.
     */
    AbstractBrokerResolverResponseFrameRewriter(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver,
        ApiKeys apiKey
    ) {
        super(kafkaConnectionContextInternal);
        this.brokerResolver = brokerResolver;
        this.apiKey = apiKey;
    }

    /**
     * Indicates whether this rewriter should be applied (or not) to the current frame.
     * Checks if the API key matches the one managed by this rewriter.
     *
     * @param requestHeader the Kafka request header to inspect.
     * @return {@code true} if API key matches, {@code false} otherwise.
     */
    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        return requestHeader.apiKey() == apiKey;
    }

    /**
     * Returns the mapping between broker's (real, a.k.a backend Kafka cluster's) IDs and virtual broker's IDs.
     * When no virtual broker id mapper or cluster index is set on the connection, IDs are kept as is.
     * Otherwise, non-negative backend broker's IDs are mapped to virtual ones and negative IDs are kept.
     */
    protected IntUnaryOperator virtualBrokerIdMapping() {
        final VirtualBrokerIdMapper mapper = (VirtualBrokerIdMapper) kafkaConnectionContextInternal.getInternalAttribute(
            "ATTR_KAFKA_VIRTUAL_BROKER_ID_MAPPER"
        );
        final Integer clusterIndex = (Integer) kafkaConnectionContextInternal.getInternalAttribute(
            "ATTR_KAFKA_CLUSTER_INDEX"
        );
        // Both attributes are needed to compute a virtual id; if either is missing, every id
        // passes through unchanged.
        if (mapper == null || clusterIndex == null) return IntUnaryOperator.identity();
        // Negative ids are Kafka's marker for "no broker", so they keep their meaning instead of
        // being mapped.
        return realBrokerId -> realBrokerId >= 0 ? mapper.toVirtual(clusterIndex, realBrokerId) : realBrokerId;
    }

    /**
     * Remaps a batch of node endpoints' ids from real cluster's id to virtual ids.
     * Failing partitions with {@code NOT_LEADER_OR_FOLLOWER} or {@code FENCED_LEADER_EPOCH} errors whose leader is one
     * of the nodes of the batch get their leader's id remapped to the virtual one.
     */
    protected <N, P> void virtualizeBrokerIds(
        Iterable<N> nodeEndpoints,
        ToIntFunction<N> nodeIdGetter,
        ObjIntConsumer<N> nodeIdSetter,
        Stream<P> partitions,
        ToIntFunction<P> errorCodeGetter,
        ToIntFunction<P> leaderIdGetter,
        ObjIntConsumer<P> leaderIdSetter) {
        final IntUnaryOperator toVirtual = virtualBrokerIdMapping();
        // Holds the real ids, collected before the loop overwrites them. The partition leader ids
        // compared against this set are still real ids.
        final Set<Integer> steeringTargets = new HashSet<>();
        nodeEndpoints.forEach(nodeEndpoint -> {
            final int realNodeId = nodeIdGetter.applyAsInt(nodeEndpoint);
            steeringTargets.add(realNodeId);
            nodeIdSetter.accept(nodeEndpoint, toVirtual.applyAsInt(realNodeId));
        });

        partitions.forEach(partition -> {
            final Errors partitionError = Errors.forCode((short) errorCodeGetter.applyAsInt(partition));
            // Only these two errors carry a leader hint that points into the node endpoints; other
            // partitions keep their leader id.
            if (partitionError != Errors.NOT_LEADER_OR_FOLLOWER && partitionError != Errors.FENCED_LEADER_EPOCH) return;
            final int leaderId = leaderIdGetter.applyAsInt(partition);
            // A leader that is not among the listed nodes is left unmapped.
            if (!steeringTargets.contains(leaderId)) return;
            leaderIdSetter.accept(partition, toVirtual.applyAsInt(leaderId));
        });
    }

    /**
     * Replaces the backend address of a node from the Kafka response's payload with the gateway broker address
     * resolved for it; unknown nodes are logged and left untouched.
     *
     * @param node the node entry from Kafka response's payload
     */
    protected <E> void resolveBroker(
        E node,
        Function<E, Integer> nodeIdGetter,
        Function<E, String> hostGetter,
        ToIntFunction<E> portGetter,
        BiConsumer<E, String> hostSetter,
        ObjIntConsumer<E> portSetter
    ) {
        final String host = hostGetter.apply(node);
        final int port = portGetter.applyAsInt(node);
        // The resolver is keyed on the real node id, so this must run before the node ids are
        // virtualized.
        final BrokerMapping mapping = brokerResolver.apply(new BrokerAddress(host, port), nodeIdGetter.apply(node), kafkaConnectionContextInternal);

        // An unknown node keeps its backend address in the payload; it is only logged.
        if (mapping == null) {
            kafkaConnectionContextInternal.withLogger(log).error("Unknown broker node seen in {}: {}:{}", this.apiKey, host, port);
        } else {
            kafkaConnectionContextInternal
                .withLogger(log)
                .debug(
                    "[{}_RESPONSE] Rewriting: {}:{} -> {}:{}",
                    this.apiKey,
                    host,
                    port,
                    mapping.gatewayBrokerAddress().host(),
                    mapping.gatewayBrokerAddress().port()
                );
            hostSetter.accept(node, mapping.gatewayBrokerAddress().host());
            portSetter.accept(node, mapping.gatewayBrokerAddress().port());
        }
    }
}
