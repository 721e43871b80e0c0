/*
 * Rewrites SHARE_FETCH responses through the shared broker-resolver base class. The host and port
 * of each listed node endpoint are resolved first. After that, endpoint node ids and each
 * partition's current leader id are virtualized together.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import org.apache.kafka.common.message.ShareFetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ShareFetchResponse;

/**
 * Like the share-acknowledge rewriter, this class leaves version filtering to the inherited
 * appliesTo.
 */
public class ShareFetchResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<ShareFetchResponse> {

    public ShareFetchResponseFrameRewriter(
        final KafkaConnectionContextInternal kafkaConnectionContextInternal,
        final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.SHARE_FETCH);
    }

    @Override
    protected boolean needsRewrite(final ShareFetchResponse response) {
        // A response with an empty node endpoint list is reported as needing no rewrite.
        return !response.data().nodeEndpoints().isEmpty();
    }

    @Override
    protected void rewrite(final ShareFetchResponse response) {
        final var data = response.data();
        // Resolution reads each endpoint's node id before the virtualization step below overwrites
        // it with setNodeId, so these two steps must stay in this order.
        data.nodeEndpoints().forEach(node ->
            resolveBroker(
                node,
                ShareFetchResponseData.NodeEndpoint::nodeId,
                ShareFetchResponseData.NodeEndpoint::host,
                ShareFetchResponseData.NodeEndpoint::port,
                ShareFetchResponseData.NodeEndpoint::setHost,
                ShareFetchResponseData.NodeEndpoint::setPort
            )
        );
        // Topic-level partition lists are merged into one stream, and leader id getters and
        // setters are passed alongside each partition's error code.
        virtualizeBrokerIds(
            data.nodeEndpoints(),
            ShareFetchResponseData.NodeEndpoint::nodeId,
            ShareFetchResponseData.NodeEndpoint::setNodeId,
            data.responses().stream().flatMap(topic -> topic.partitions().stream()),
            ShareFetchResponseData.PartitionData::errorCode,
            partition -> partition.currentLeader().leaderId(),
            (partition, virtualId) -> partition.currentLeader().setLeaderId(virtualId)
        );
    }
}
