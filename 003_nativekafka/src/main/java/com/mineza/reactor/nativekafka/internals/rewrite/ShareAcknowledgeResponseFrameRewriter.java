/*
 * Rewrites SHARE_ACKNOWLEDGE responses through the shared broker-resolver base class. Each node
 * endpoint's host and port are resolved first, then the endpoint node ids and every partition's
 * current leader id are virtualized together, so the ids the client sees stay consistent with one
 * another.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import org.apache.kafka.common.message.ShareAcknowledgeResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ShareAcknowledgeResponse;

/**
 * No appliesTo override is added here, so the base class alone decides which request versions
 * qualify.
 */
public class ShareAcknowledgeResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<ShareAcknowledgeResponse> {

    public ShareAcknowledgeResponseFrameRewriter(
        final KafkaConnectionContextInternal kafkaConnectionContextInternal,
        final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.SHARE_ACKNOWLEDGE);
    }

    @Override
    protected boolean needsRewrite(final ShareAcknowledgeResponse response) {
        // Reports a rewrite as needed only when the response lists at least one node endpoint.
        return !response.data().nodeEndpoints().isEmpty();
    }

    @Override
    protected void rewrite(final ShareAcknowledgeResponse response) {
        final var data = response.data();
        // Endpoints are resolved while their node ids still hold the broker's own values.
        // virtualizeBrokerIds below changes those ids through setNodeId, so running it first would
        // hand the resolver ids that were already rewritten.
        data.nodeEndpoints().forEach(node ->
            resolveBroker(
                node,
                ShareAcknowledgeResponseData.NodeEndpoint::nodeId,
                ShareAcknowledgeResponseData.NodeEndpoint::host,
                ShareAcknowledgeResponseData.NodeEndpoint::port,
                ShareAcknowledgeResponseData.NodeEndpoint::setHost,
                ShareAcknowledgeResponseData.NodeEndpoint::setPort
            )
        );
        // Partitions of all topics are flattened into one stream. Each partition's leader id is
        // then rewritten in the same call that renumbers the endpoint node ids, keeping the two
        // matched.
        virtualizeBrokerIds(
            data.nodeEndpoints(),
            ShareAcknowledgeResponseData.NodeEndpoint::nodeId,
            ShareAcknowledgeResponseData.NodeEndpoint::setNodeId,
            data.responses().stream().flatMap(topic -> topic.partitions().stream()),
            ShareAcknowledgeResponseData.PartitionData::errorCode,
            partition -> partition.currentLeader().leaderId(),
            (partition, virtualId) -> partition.currentLeader().setLeaderId(virtualId)
        );
    }
}
