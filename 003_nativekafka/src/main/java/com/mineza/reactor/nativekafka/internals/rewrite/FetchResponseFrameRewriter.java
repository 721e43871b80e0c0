/*
 * Rewrites FETCH responses of version 16 and above that carry node endpoints. Each endpoint's
 * backend host and port are replaced by the gateway address resolved from its real node id, and
 * then the endpoint ids are mapped to virtual ids. Partitions failing with NOT_LEADER_OR_FOLLOWER
 * or FENCED_LEADER_EPOCH whose current leader is one of those endpoints get the same virtual
 * leader id, so the partition still points at an endpoint the client can see.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import io.gravitee.node.logging.NodeLoggerFactory;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

public class FetchResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<FetchResponse> {

    private static final Logger log = NodeLoggerFactory.getLogger(FetchResponseFrameRewriter.class);

    public FetchResponseFrameRewriter(
        KafkaConnectionContextInternal kafkaConnectionContextInternal,
        TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver
    ) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.FETCH);
    }

    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        // node endpoints are only present from API v16
        return super.appliesTo(requestHeader) && requestHeader.apiVersion() >= 16;
    }

    @Override
    protected boolean needsRewrite(FetchResponse fetchResponse) {
        // An empty endpoint list leaves nothing to resolve or remap, so the response is left as it
        // is.
        return !fetchResponse.data().nodeEndpoints().isEmpty();
    }

    /**
     * Example: an endpoint with id 3 and a partition failing with NOT_LEADER_OR_FOLLOWER whose
     * leader is 3 both receive the virtual id of 3. A partition led by 3 with no error keeps 3,
     * and so does a failing partition whose leader is not among the endpoints.
     */
    @Override
    protected void rewrite(FetchResponse fetchResponse) {
        final FetchResponseData data = fetchResponse.data();
        // Addresses must be resolved before the ids are virtualized, because the resolver receives
        // the node id and virtualizeBrokerIds then overwrites it.
        data
            .nodeEndpoints()
            .forEach(node ->
                resolveBroker(
                    node,
                    FetchResponseData.NodeEndpoint::nodeId,
                    FetchResponseData.NodeEndpoint::host,
                    FetchResponseData.NodeEndpoint::port,
                    FetchResponseData.NodeEndpoint::setHost,
                    FetchResponseData.NodeEndpoint::setPort
                )
            );

        // Remap node endpoint ids, and the leader ids of partitions steered to them, to virtual ids.
        virtualizeBrokerIds(
            data.nodeEndpoints(),
            FetchResponseData.NodeEndpoint::nodeId,
            FetchResponseData.NodeEndpoint::setNodeId,
            data.responses().stream().flatMap(topic -> topic.partitions().stream()),
            FetchResponseData.PartitionData::errorCode,
            partition -> partition.currentLeader().leaderId(),
            (partition, leaderId) -> partition.currentLeader().setLeaderId(leaderId)
        );
    }
}
