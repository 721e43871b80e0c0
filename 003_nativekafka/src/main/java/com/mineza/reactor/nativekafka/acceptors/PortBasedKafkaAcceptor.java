package com.mineza.reactor.nativekafka.acceptors;

import com.mineza.reactor.nativekafka.KafkaApiReactor;

import io.gravitee.gateway.reactor.handler.ReactorHandler;

/**
 * The acceptor of a plan in port routing mode: it owns the plan's bootstrap port and its inclusive range of broker
 * ports, and advertises every broker under one host. Server names play no part.
 */
public class PortBasedKafkaAcceptor implements KafkaAcceptor {

    private final KafkaApiReactor reactor;
    private final String planId;
    private final String advertisedHost;
    private final int bootstrapPort;
    private final int brokerRangeStart;
    private final int brokerRangeEnd;

    public PortBasedKafkaAcceptor(
        KafkaApiReactor reactor,
        String planId,
        String advertisedHost,
        Integer bootstrapPort,
        Integer brokerRangeStart,
        Integer brokerRangeEnd
    ) {
        this.reactor = reactor;
        this.planId = planId;
        this.advertisedHost = advertisedHost;
        this.bootstrapPort = bootstrapPort;
        this.brokerRangeStart = brokerRangeStart;
        this.brokerRangeEnd = brokerRangeEnd;
    }

    public String getPlanId() {
        return planId;
    }

    public int getBrokerRangeStart() {
        return brokerRangeStart;
    }

    public int getBrokerRangeEnd() {
        return brokerRangeEnd;
    }

    @Override
    public boolean acceptPort(int localPort) {
        return localPort == bootstrapPort || (localPort >= brokerRangeStart && localPort <= brokerRangeEnd);
    }

    @Override
    public String brokerDomainPatternEvaluated() {
        return advertisedHost;
    }

    /** Routing is by port: no server name is accepted. */
    @Override
    public KafkaAcceptor accept(String sni) {
        return null;
    }

    /** The broker behind a port is known from the plan's slot table, not from the server name. */
    @Override
    public int brokerId(String sni) {
        return -1;
    }

    @Override
    public ReactorHandler reactor() {
        return reactor;
    }

    @Override
    public int compareTo(KafkaAcceptor other) {
        return other instanceof PortBasedKafkaAcceptor port ? Integer.compare(bootstrapPort, port.bootstrapPort) : -1;
    }
}
