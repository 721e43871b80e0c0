/*
 * Routes Kafka clients by host name. Each call to getBrokerMapping builds an advertised host from
 * the connection acceptor's domain pattern, pairs it with the configured routing port, and records
 * the pair in a concurrent map keyed by that host. getBroker later looks up the client's SNI host
 * in that map to find the backend broker. A host that was never advertised falls back to the given
 * default address, so a broker host resolves only after a mapping for it has been built.
 */
package com.mineza.reactor.nativekafka.broker;

import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class DefaultBrokerResolver implements BrokerResolver {
    private static final Logger log = NodeLoggerFactory.getLogger(DefaultBrokerResolver.class);
    /**
     * Broker mappings keyed by the host name advertised to clients.
     */
    private final Map<String, BrokerMapping> allHostMappings;
    /**
     * Port advertised for every broker mapping, whatever the backend broker's own port is.
     */
    private final Integer routingHostModeListenerPort;
    private final KafkaListener kafkaListener;

    public DefaultBrokerResolver(Configuration configuration, NativeApi api) {
        this.allHostMappings = new ConcurrentHashMap<>();
        kafkaListener = getKafkaListener(api);
        // Defaults to 9092 when the property is absent.
        routingHostModeListenerPort = configuration.getProperty("kafka.routingHostMode.defaultPort", Integer.class, 9092);
    }

    private static KafkaListener getKafkaListener(NativeApi api) {
        if (api.getListeners() == null || api.getListeners().isEmpty()) {
            ApiLog.error(api.getId(), log, "No listener found");
            return null;
        }

        // Only the first listener is used.
        return (KafkaListener) api.getListeners().get(0);
    }

    @Override
    public BrokerAddress getBroker(String sniHost, int requestedPort, BrokerAddress defaultBrokerAddress) {
        // An exact string lookup, so the SNI host must match the advertised host character for
        // character.
        final var brokerMapping = getHostMapping(sniHost);
        if (brokerMapping == null) { // means this is not a broker host. Probably a bootstrap lookup
            return defaultBrokerAddress;
        }

        return brokerMapping.kafkaBrokerAddress();
    }

    @Override
    public BrokerMapping getBrokerMapping(BrokerAddress kafkaBrokerAddress, int brokerNodeId, KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        // Single-cluster case: cluster index 0, with the real id equal to the node id. For
        // example, the pattern "b{brokerId}-c{clusterIndex}" gives "b2-c0" for node 2.
        return getBrokerMapping(kafkaBrokerAddress, brokerNodeId, 0, brokerNodeId, kafkaConnectionContextInternal);
    }

    /**
     * Requires the connection to carry a KafkaAcceptor under ATTR_KAFKA_ACCEPTOR.
     */
    public BrokerMapping getBrokerMapping(BrokerAddress kafkaBrokerAddress, int brokerNodeId, int clusterIndex, int realBrokerNodeId, KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        // build the advertised host from the acceptor's broker domain pattern
        final var acceptor = (KafkaAcceptor) kafkaConnectionContextInternal.getInternalAttribute("ATTR_KAFKA_ACCEPTOR");

        // Each placeholder is replaced at every place it appears in the pattern.
        final var brokerDomainPattern = acceptor.brokerDomainPatternEvaluated()
                .replace("{brokerId}", Integer.toString(brokerNodeId))
                .replace("{clusterIndex}", Integer.toString(clusterIndex))
                .replace("{realBrokerId}", Integer.toString(realBrokerNodeId))
                ;

        // fixed port
        final var portToBeUsedByClient = routingHostModeListenerPort;

        final var brokerMapping = new BrokerMapping(kafkaBrokerAddress, new BrokerAddress(brokerDomainPattern, portToBeUsedByClient));
        // A later mapping for the same host replaces the earlier one, and entries are never
        // removed.
        allHostMappings.put(brokerDomainPattern, brokerMapping);

        return brokerMapping;
    }


    private BrokerMapping getHostMapping(String sniHost) {
        return allHostMappings.get(sniHost);
    }

    private String keyOf(BrokerAddress brokerAddress) {
        return brokerAddress.host() + brokerAddress.port();
    }
}
