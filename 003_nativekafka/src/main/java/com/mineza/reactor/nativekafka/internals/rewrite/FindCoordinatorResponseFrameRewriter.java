/*
 * Rewrites the broker addresses that a FindCoordinator response hands to the client, using the
 * broker resolver given at construction. Both the top-level coordinator fields and each entry of
 * the coordinators list go through the inherited resolveBroker, which reads node id, host and port
 * through the passed getters and writes the resolved host and port back through the setters.
 */
package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerMapping;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.TriFunction;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.util.internal.StringUtil;

import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.message.FindCoordinatorResponseData.Coordinator;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.FindCoordinatorResponse;
import org.slf4j.Logger;

/**
 * Find coordinator rewriter
 */
public class FindCoordinatorResponseFrameRewriter extends AbstractBrokerResolverResponseFrameRewriter<FindCoordinatorResponse> {

    private static final Logger log = NodeLoggerFactory.getLogger(FindCoordinatorResponseFrameRewriter.class);

    /**
     * Find coordinator rewriter constructor
     * @param kafkaConnectionContextInternal the client context
     * @param brokerResolver the broker mapping resolver
     */
    public FindCoordinatorResponseFrameRewriter(
            final KafkaConnectionContextInternal kafkaConnectionContextInternal,
            final TriFunction<BrokerAddress, Integer, KafkaConnectionContextInternal, BrokerMapping> brokerResolver) {
        super(kafkaConnectionContextInternal, brokerResolver, ApiKeys.FIND_COORDINATOR);
    }

    @Override
    protected void rewrite(final FindCoordinatorResponse response) {
        final FindCoordinatorResponseData data = response.data();
        // Top-level fields are rewritten only when they describe a real node: for example, node id
        // -1, an empty host or port 0 leaves them as they are.
        if ((data.nodeId() >= 0) && !StringUtil.isNullOrEmpty(data.host()) && (data.port() > 0)) {
            this.resolveBroker(data,
                    FindCoordinatorResponseData::nodeId,
                    FindCoordinatorResponseData::host,
                    FindCoordinatorResponseData::port,
                    FindCoordinatorResponseData::setHost,
                    FindCoordinatorResponseData::setPort);
        }
        // List entries are filtered on node id alone, so an entry with node id -1 is skipped,
        // while host and port are not checked here as they are above.
        data.coordinators().stream()
                .filter(coordinator -> coordinator.nodeId() >= 0)
                .forEach(coordinator -> this.resolveBroker(coordinator,
                        Coordinator::nodeId,
                        Coordinator::host,
                        Coordinator::port,
                        Coordinator::setHost,
                        Coordinator::setPort));
    }

}
