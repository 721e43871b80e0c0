package com.mineza.reactor.nativekafka.broker;

import com.mineza.reactor.nativekafka.acceptors.KafkaAcceptor;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.node.api.configuration.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Maps generated gateway hostnames, one per broker node id, to real Kafka broker addresses, so a
 * client's SNI selects the upstream broker.
 */
@Slf4j
public class BrokerMapper {

    /**
     * Keyed by generated gateway host. A new mapping for the same host replaces the earlier one.
     */
    private final Map<String, BrokerMapping> allHostMappings = new ConcurrentHashMap<>();
    private final KafkaListener kafkaListener;

    private final Integer routingHostModeListenerPort;

    public BrokerMapper(Configuration configuration, NativeApi nativeApi) {
        this.kafkaListener = getKafkaListener(nativeApi);
        // Every generated gateway address gets this same port, 9092 unless configured.
        this.routingHostModeListenerPort =
            configuration.getProperty("kafka.routingHostMode.defaultPort", Integer.class, 9092);
    }

    private static KafkaListener getKafkaListener(NativeApi nativeApi) {
        // With no listeners an error is logged and the listener stays null.
        if (nativeApi.getListeners() == null || nativeApi.getListeners().isEmpty()) {
            ApiLog.error(nativeApi.getId(), log, "No listener found");
            return null;
        }
        // Only the first listener is read, and it must be a KafkaListener or the cast fails.
        return (KafkaListener) nativeApi.getListeners().get(0);
    }

    /**
     * Retrieve the kafka broker address mapped to the SNI, or if not found, return the fallback one
     * @param sni The SNI
     * @param fallbackBrokerAddress The fallback broker address
     * @return The broker address
     */
    public BrokerAddress getBroker(String sni, BrokerAddress fallbackBrokerAddress) {
        // The SNI must equal a generated host exactly to match.
        BrokerMapping hostMapping = getHostMapping(sni);
        if (hostMapping == null) {
            return fallbackBrokerAddress;
        }

        return hostMapping.kafkaBrokerAddress();
    }

    /**
     * Add mapping for broker address and return the generated address.
     * @param brokerAddress The broker address to map
     * @param brokerNodeId The broker node ID
     * @param kafkaConnectionContextInternal The connection context holding the kafka acceptor
     * @return The (kafka, gateway) broker address pair
     */
    public BrokerMapping getBrokerMapping(
        BrokerAddress brokerAddress,
        int brokerNodeId,
        KafkaConnectionContextInternal kafkaConnectionContextInternal
    ) {
        // The acceptor attribute must already be set on the connection, or the next line fails.
        final KafkaAcceptor kafkaAcceptor = kafkaConnectionContextInternal.getInternalAttribute("ATTR_KAFKA_ACCEPTOR");
        // Example: pattern "broker-{brokerId}.gw" with node id 3 gives host "broker-3.gw".
        final String host = kafkaAcceptor.brokerDomainPatternEvaluated().replace("{brokerId}", Integer.toString(brokerNodeId));

        BrokerMapping mapping = new BrokerMapping(brokerAddress, new BrokerAddress(host, routingHostModeListenerPort));

        // Registering under the host lets getBroker resolve a later SNI equal to it.
        this.allHostMappings.put(host, mapping);

        return mapping;
    }

    private BrokerMapping getHostMapping(String sni) {
        // No SNI (e.g. plain connection): no mapping can match
        if (sni == null) {
            return null;
        }
        return this.allHostMappings.get(sni);
    }

    private String keyOf(BrokerAddress brokerAddress) {
        return brokerAddress.host() + brokerAddress.port();
    }
}
