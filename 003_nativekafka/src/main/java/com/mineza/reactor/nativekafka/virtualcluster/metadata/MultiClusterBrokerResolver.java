package com.mineza.reactor.nativekafka.virtualcluster.metadata;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.broker.DefaultBrokerResolver;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

import org.slf4j.Logger;

public class MultiClusterBrokerResolver implements BrokerResolver {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(MultiClusterBrokerResolver.class);

    private final List<DefaultBrokerResolver> clusterBrokerResolvers;
    private final VirtualBrokerIdMapper virtualBrokerIdMapper;

    /**
     * Maps a gateway broker host to its virtual broker mapping, across all cluster resolvers.
     * <p>
     * Filled in getBrokerMapping(). Consulted in getBroker() and getClusterIndex().
     */
    private final Map<String, VirtualBrokerMapping> virtualHostMappings = new ConcurrentHashMap<>();

    public record VirtualBrokerMapping(int clusterIndex, BrokerAddress realBrokerAddress, BrokerMapping brokerMapping) {}

    public MultiClusterBrokerResolver(List<DefaultBrokerResolver> clusterBrokerResolvers, VirtualBrokerIdMapper virtualBrokerIdMapper) {
        this.clusterBrokerResolvers = clusterBrokerResolvers;
        this.virtualBrokerIdMapper = virtualBrokerIdMapper;
    }

    @Override
    public BrokerAddress getBroker(String sni, int port, BrokerAddress fallbackBrokerAddress) {
        // check the virtual host mapping first
        VirtualBrokerMapping mapping = virtualHostMappings.get(sni);
        if (mapping == null) {
            return fallbackBrokerAddress;
        }
        return mapping.realBrokerAddress();
    }

    public int getClusterIndex(String sni) {
        VirtualBrokerMapping mapping = virtualHostMappings.get(sni);
        return mapping != null ? mapping.clusterIndex() : -1;
    }

    @Override
    public BrokerMapping getBrokerMapping(
        BrokerAddress brokerAddress,
        int brokerNodeId,
        KafkaConnectionContextInternal kafkaConnectionContextInternal
    ) {
        Integer clusterIndex = (Integer) kafkaConnectionContextInternal.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
        if (clusterIndex == null) {
            kafkaConnectionContextInternal
                .withLogger(log)
                .error("No cluster index in context, cannot resolve broker mapping for broker {}", brokerNodeId);
            return null;
        }
        return getBrokerMapping(clusterIndex, brokerAddress, brokerNodeId, kafkaConnectionContextInternal);
    }

    public BrokerMapping getBrokerMapping(
        int clusterIndex,
        BrokerAddress realBrokerAddress,
        int realBrokerNodeId,
        KafkaConnectionContextInternal kafkaConnectionContextInternal
    ) {
        // compute the exposed (virtual) broker ID from the real broker ID
        int virtualBrokerId = virtualBrokerIdMapper.toVirtual(clusterIndex, realBrokerNodeId);

        // create the mapping through the appropriate cluster resolver
        DefaultBrokerResolver clusterResolver = clusterBrokerResolvers.get(clusterIndex);
        var mapping = clusterResolver.getBrokerMapping(
            realBrokerAddress,
            virtualBrokerId,
            clusterIndex,
            realBrokerNodeId,
            kafkaConnectionContextInternal
        );

        // add to the global cache of virtual host mappings
        String virtualHost = mapping.gatewayBrokerAddress().host();
        virtualHostMappings.put(virtualHost, new VirtualBrokerMapping(clusterIndex, realBrokerAddress, mapping));

        return mapping;
    }

    public DefaultBrokerResolver getClusterResolver(int clusterIndex) {
        return clusterBrokerResolvers.get(clusterIndex);
    }
}
