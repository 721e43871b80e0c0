package com.mineza.reactor.nativekafka.acceptors;

import io.gravitee.gateway.reactor.handler.Acceptor;

import java.util.OptionalInt;

/**
 * A Kafka acceptor accepts a Kafka client.
 */
public interface KafkaAcceptor extends Acceptor<KafkaAcceptor> {
    /**
     * This is the broker domain after expansion, still holding the {brokerId}, {clusterIndex} or
     * {realBrokerId} placeholders.
     */
    String brokerDomainPatternEvaluated();

    /**
     * Accept a Kafka client by its SNI.
     *
     * @param sni the SNI.
     * @return the Kafka acceptor handling the particular SNI or null if the client is rejected.
     */
    KafkaAcceptor accept(String sni);

    /**
     * Parse the broker id from the SNI, from {brokerId}, or else from {realBrokerId}.
     *
     * @param sni the SNI.
     * @return the broker id, or -1 if it fails to retrieve a valid id
     */
    int brokerId(String sni);

    /**
     * Parse the {clusterIndex} from SNI if exists.
     *
     * @param sni the SNI.
     * @return the cluster index, or empty if absent or invalid.
     */
    default OptionalInt clusterIndex(String sni) {
        // Acceptors whose domain carries no cluster index report none, so callers must handle an
        // empty result.
        return OptionalInt.empty();
    }

    /**
     * Indicates whether this acceptor owns the listener on {@code localPort}, used in port routing mode. By default,
     * an acceptor claims no port.
     */
    default boolean acceptPort(int localPort) {
        return false;
    }
}
