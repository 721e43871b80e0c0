/*
 * Chooses the Kafka acceptor for an incoming connection from those in the reactor handler
 * registry. Host routing keeps the first acceptor whose accept(sni) returns non-null; port routing
 * keeps the first that claims the local port and ignores the SNI. The mode is fixed at
 * construction.
 */
package com.mineza.reactor.nativekafka.acceptors;

import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;

import io.gravitee.gateway.reactor.handler.ReactorHandlerRegistry;

import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DefaultKafkaAcceptorResolver implements KafkaAcceptorResolver {

    private final ReactorHandlerRegistry apiReactorRegistry;
    private final KafkaRoutingMode routingMode;

    public DefaultKafkaAcceptorResolver(ReactorHandlerRegistry apiReactorRegistry) {
        // Without a mode, SNI-based host routing applies.
        this(apiReactorRegistry, KafkaRoutingMode.HOST);
    }

    @Override
    public KafkaAcceptor resolve(String sni, String serverId) {
        // Registry order decides between overlapping acceptors; null means none matched.
        return apiReactorRegistry
            .getAcceptors(KafkaAcceptor.class)
            .stream()
            .map(kafkaAcceptor -> kafkaAcceptor.accept(sni))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    @Override
    public KafkaAcceptor resolve(String sni, String serverId, int localPort) {
        if (routingMode == KafkaRoutingMode.PORT) {
            return apiReactorRegistry
                .getAcceptors(KafkaAcceptor.class)
                .stream()
                .filter(kafkaAcceptor -> kafkaAcceptor.acceptPort(localPort))
                .findFirst()
                .orElse(null);
        }
        return resolve(sni, serverId);
    }
}
