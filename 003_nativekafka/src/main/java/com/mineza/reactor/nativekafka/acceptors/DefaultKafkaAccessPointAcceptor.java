package com.mineza.reactor.nativekafka.acceptors;

import com.mineza.reactor.nativekafka.KafkaApiReactor;

import io.gravitee.common.event.EventListener;
import io.gravitee.common.event.EventManager;
import io.gravitee.gateway.reactor.accesspoint.AccessPointEvent;
import io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint;
import io.gravitee.gateway.reactor.handler.ReactorHandler;
import io.gravitee.node.api.configuration.Configuration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.OptionalInt;

/**
 * The acceptor of a Kafka listener on an environment served through access points: one host-mode acceptor per access
 * point, its host taken as the domain under which the API's bootstrap and brokers are named. A server name is
 * accepted by the first of them that matches it, and that one is returned. The access points of the environment
 * deployed or undeployed later are followed through the event manager until the reactor stops.
 */
public class DefaultKafkaAccessPointAcceptor implements KafkaAcceptor {

    private final KafkaApiReactor reactor;
    /** By access point id. */
    private final Map<String, DefaultKafkaAcceptor> acceptors = new ConcurrentHashMap<>();
    private final EventManager eventManager;
    private final EventListener<AccessPointEvent, ReactableAccessPoint> accessPointListener;

    public DefaultKafkaAccessPointAcceptor(
        KafkaApiReactor reactor,
        EventManager eventManager,
        String environmentId,
        List<ReactableAccessPoint> accessPoints,
        String apiHost,
        Configuration configuration
    ) {
        this.reactor = reactor;
        this.eventManager = eventManager;
        accessPoints.forEach(accessPoint -> acceptors.put(accessPoint.getId(), DefaultKafkaAcceptor.createForDomain(reactor, configuration, apiHost, accessPoint.getHost())));
        this.accessPointListener = event -> {
            var accessPoint = event.content();
            if (!Objects.equals(environmentId, accessPoint.getEnvironmentId())) {
                return;
            }
            if (event.type() == AccessPointEvent.DEPLOY) {
                acceptors.put(accessPoint.getId(), DefaultKafkaAcceptor.createForDomain(reactor, configuration, apiHost, accessPoint.getHost()));
            } else {
                acceptors.remove(accessPoint.getId());
            }
        };
        eventManager.subscribeForEvents(accessPointListener, AccessPointEvent.class);
    }

    /** Stops following the access points of the environment: called when the reactor stops. */
    public void unsubscribe() {
        eventManager.unsubscribeForEvents(accessPointListener, AccessPointEvent.class);
    }

    @Override
    public KafkaAcceptor accept(String sni) {
        return acceptors.values().stream().map(acceptor -> acceptor.accept(sni)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String brokerDomainPatternEvaluated() {
        return acceptors.values().stream().findFirst().map(DefaultKafkaAcceptor::brokerDomainPatternEvaluated).orElse(null);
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
