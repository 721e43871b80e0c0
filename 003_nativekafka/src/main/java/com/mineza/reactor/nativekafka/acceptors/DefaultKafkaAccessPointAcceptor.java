package com.mineza.reactor.nativekafka.acceptors;

import com.mineza.reactor.nativekafka.KafkaApiReactor;

import io.gravitee.common.event.EventManager;
import io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint;
import io.gravitee.gateway.reactor.handler.ReactorHandler;
import io.gravitee.node.api.configuration.Configuration;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * The acceptor of a Kafka listener on an environment served through access points: one host-mode acceptor per access
 * point, its host taken as the domain under which the API's bootstrap and brokers are named. A server name is
 * accepted by the first of them that matches it, and that one is returned.
 */
public class DefaultKafkaAccessPointAcceptor implements KafkaAcceptor {

    private final KafkaApiReactor reactor;
    private final List<DefaultKafkaAcceptor> acceptors;

    /** The event manager and environment are not used: the access points are read once, when the reactor's acceptors are built. */
    public DefaultKafkaAccessPointAcceptor(
        KafkaApiReactor reactor,
        EventManager eventManager,
        String environmentId,
        List<ReactableAccessPoint> accessPoints,
        String apiHost,
        Configuration configuration
    ) {
        this.reactor = reactor;
        this.acceptors = accessPoints
            .stream()
            .map(accessPoint -> DefaultKafkaAcceptor.createForDomain(reactor, configuration, apiHost, accessPoint.getHost()))
            .toList();
    }

    @Override
    public KafkaAcceptor accept(String sni) {
        return acceptors.stream().map(acceptor -> acceptor.accept(sni)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String brokerDomainPatternEvaluated() {
        return acceptors.isEmpty() ? null : acceptors.getFirst().brokerDomainPatternEvaluated();
    }

    @Override
    public int brokerId(String sni) {
        KafkaAcceptor accepted = accept(sni);
        return accepted == null ? -1 : accepted.brokerId(sni);
    }

    @Override
    public OptionalInt clusterIndex(String sni) {
        KafkaAcceptor accepted = accept(sni);
        return accepted == null ? OptionalInt.empty() : accepted.clusterIndex(sni);
    }

    @Override
    public ReactorHandler reactor() {
        return reactor;
    }

    @Override
    public int compareTo(KafkaAcceptor other) {
        return String.valueOf(brokerDomainPatternEvaluated()).compareToIgnoreCase(String.valueOf(other.brokerDomainPatternEvaluated()));
    }
}
