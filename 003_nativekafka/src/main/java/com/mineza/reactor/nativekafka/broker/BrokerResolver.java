package com.mineza.reactor.nativekafka.broker;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

/**
 * Maps between the addresses clients use and the backend brokers: getBroker routes an incoming
 * connection, getBrokerMapping builds what is advertised for one backend broker.
 */
public interface BrokerResolver {
    /**
     * @return the broker address for the client given the SNI host and the port of
     *         the requested broker
     */
    BrokerAddress getBroker(String sniHost, int requestedPort, BrokerAddress defaultBrokerAddress);

    /**
     * @param kafkaBrokerAddress      The broker address as returned by Kafka
     * @param brokerNodeId            The broker node id
     * @param kafkaConnectionContextInternal The connection context
     * @return the mapping to advertise for this broker, or null when it cannot be mapped
     */
    BrokerMapping getBrokerMapping(BrokerAddress kafkaBrokerAddress, int brokerNodeId, KafkaConnectionContextInternal kafkaConnectionContextInternal);
}
