package com.mineza.reactor.nativekafka.acceptors;

/**
 * Helper to retrieve a Kafka acceptor that is able to handle a particular SNI
 */
public interface KafkaAcceptorResolver {
    /**
     * Resolve the Kafka acceptor for the passed SNI.
     *
     * @param sni the SNI.
     * @param serverId the server ID.
     * @return the found Kafka acceptor or null if not found.
     * @see KafkaAcceptor#accept(String)
     */
    KafkaAcceptor resolve(String sni, String serverId);

    /**
     * Resolve the Kafka acceptor for a connection accepted on {@code localPort}. The default falls back on
     * {@link #resolve(String, String)}.
     */
    default KafkaAcceptor resolve(String sni, String serverId, int localPort) {
        // Implementations that ignore ports drop localPort and resolve by SNI alone.
        return resolve(sni, serverId);
    }
}
