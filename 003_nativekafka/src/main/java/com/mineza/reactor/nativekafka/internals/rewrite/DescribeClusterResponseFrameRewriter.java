/*
 * Rewrites a DESCRIBE_CLUSTER response so the client sees the gateway instead of the backend
 * cluster. The cluster id is replaced when the connection carries a virtual cluster id, and the
 * controller id goes through the same mapping as the broker ids. Each broker's backend host and
 * port are swapped for the gateway address from the resolver. Only after that is every broker id
 * mapped to its virtual id, because the resolver is keyed on the real id.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.function.IntUnaryOperator;

import org.apache.kafka.common.message.DescribeClusterResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.DescribeClusterResponse;
import org.slf4j.Logger;

public class DescribeClusterResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<DescribeClusterResponse> {

    private static final Logger log = NodeLoggerFactory.getLogger(DescribeClusterResponseFrameRewriter.class);

    public DescribeClusterResponseFrameRewriter(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.DESCRIBE_CLUSTER);
    }

    @Override
    protected void rewrite(DescribeClusterResponse describeClusterResponse) {
        var data = describeClusterResponse.data();
        // Fetched once and shared by the controller and broker remapping, so both use the same
        // cluster index; without a mapper or cluster index it is the identity and ids pass through
        // unchanged.
        var toVirtual = virtualBrokerIdMapping();

        // 1. Override virtual cluster id and controller id
        overrideVirtualClusterIdentity(data, toVirtual);

        // 2. Replace backend brokers addresses by gateway one, using their native ID
        data.brokers().forEach(broker ->
            resolveBroker(
                broker,
                DescribeClusterResponseData.DescribeClusterBroker::brokerId,
                DescribeClusterResponseData.DescribeClusterBroker::host,
                DescribeClusterResponseData.DescribeClusterBroker::port,
                DescribeClusterResponseData.DescribeClusterBroker::setHost,
                DescribeClusterResponseData.DescribeClusterBroker::setPort
            )
        );

        // 3. Remap brokers IDs to virtual ones
        remapBrokerIdsToVirtual(data, toVirtual);
    }

    /**
     * Runs after address resolution, so a broker the resolver did not know keeps its backend
     * address but still gets a virtual id.
     */
    private void remapBrokerIdsToVirtual(DescribeClusterResponseData data, IntUnaryOperator toVirtual) {
        for(var broker : data.brokers()) {
            // override broker's id
            broker.setBrokerId(toVirtual.applyAsInt(broker.brokerId()));
        }
    }

    private void overrideVirtualClusterIdentity(DescribeClusterResponseData data, IntUnaryOperator toVirtual) {
        final String virtualClusterId = (String) kafkaConnectionContextInternal.getInternalAttribute("ATTR_KAFKA_VIRTUAL_CLUSTER_ID");
        if (virtualClusterId != null){
            data.setClusterId(virtualClusterId);
        }
        // A negative controller id, such as -1, is returned unchanged by the mapping, so it stays
        // negative in the rewritten response.
        data.setControllerId(toVirtual.applyAsInt(data.controllerId()));
    }

}
