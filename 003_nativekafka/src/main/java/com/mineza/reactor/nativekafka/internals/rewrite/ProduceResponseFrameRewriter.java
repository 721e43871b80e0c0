package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import io.gravitee.node.logging.NodeLoggerFactory;

import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Rewrites the node endpoints and partition leader ids of {@code PRODUCE}
 * responses (v10 and later) so that they point at the gateway's brokers.
 */
public class ProduceResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<ProduceResponse> {

    private static final Logger log = NodeLoggerFactory.getLogger(ProduceResponseFrameRewriter.class);

    /**
     * Binds this rewriter to PRODUCE responses only.
     */
    public ProduceResponseFrameRewriter(
        final KafkaConnectionContextInternal kafkaConnectionContextInternal,
        final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.PRODUCE);
    }

    @Override
    protected boolean appliesTo(final RequestHeader requestHeader) {
        // NodeEndpoints appeared in v10. Before v10,
        // PartitionProduceResponse.currentLeader doesn't exist either, so
        // there's nothing broker-specific to rewrite.
        return super.appliesTo(requestHeader) && requestHeader.apiVersion() >= 10;
    }

    @Override
    protected boolean needsRewrite(final ProduceResponse response) {
        // With no node endpoints there is no broker address or id to rewrite, so the response is
        // passed through.
        return !response.data().nodeEndpoints().isEmpty();
    }

    @Override
    protected void rewrite(final ProduceResponse response) {
        final var data = response.data();
        // Endpoints are resolved before virtualizeBrokerIds replaces their node ids, so
        // resolveBroker reads the id the broker sent rather than a virtual one. Leader ids are
        // then taken from every partition of every topic so they match the new virtual node ids.
        data.nodeEndpoints().forEach(node ->
            resolveBroker(
                node,
                ProduceResponseData.NodeEndpoint::nodeId,
                ProduceResponseData.NodeEndpoint::host,
                ProduceResponseData.NodeEndpoint::port,
                ProduceResponseData.NodeEndpoint::setHost,
                ProduceResponseData.NodeEndpoint::setPort
            )
        );
        // Virtualize leader_id on the partitions so it lines up with the
        // virtual node_ids in node_endpoints.
        virtualizeBrokerIds(
            data.nodeEndpoints(),
            ProduceResponseData.NodeEndpoint::nodeId,
            ProduceResponseData.NodeEndpoint::setNodeId,
            data.responses().stream().flatMap(topic -> topic.partitionResponses().stream()),
            ProduceResponseData.PartitionProduceResponse::errorCode,
            partition -> partition.currentLeader().leaderId(),
            (partition, virtualId) -> partition.currentLeader().setLeaderId(virtualId)
        );
    }
}
