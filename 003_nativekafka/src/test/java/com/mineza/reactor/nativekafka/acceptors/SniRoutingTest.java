/*
 * Builds resolvers over real KafkaApiReactor instances in HOST routing mode, one per API host,
 * registered in a ReactorHandlerRegistry, and checks which acceptor and broker id a client's
 * server name leads to. A Configuration backed by a plain map supplies the routing properties, so
 * each test sets the domains, broker pattern and prefix it needs and leaves every other property
 * at the reactor's defaults.
 */
package com.mineza.reactor.nativekafka.acceptors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.reactor.nativekafka.KafkaApiReactor;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.gateway.reactor.handler.ReactorHandlerRegistry;
import io.gravitee.node.api.configuration.Configuration;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A client's server name (SNI) leads to the acceptor of its API and to the broker it asks for, as the reactor's
 * acceptors are registered and resolved.
 */
class SniRoutingTest {

    /**
     * Answers from the map only: an absent key yields the caller's default, and type.cast throws
     * ClassCastException when a stored value has another type.
     */
    private static Configuration configuration(Map<String, Object> properties) {
        return new Configuration() {
            @Override
            public <T> T getProperty(String key, Class<T> type, T defaultValue) {
                Object value = properties.get(key);
                return value == null ? defaultValue : type.cast(value);
            }
        };
    }

    /**
     * Each host becomes an API with id host-id, the host as its name and one Kafka listener on
     * that host; the reactor gets nulls for most collaborators, a function giving an empty list, a
     * no-op reporter and HOST routing.
     */
    private static KafkaAcceptorResolver resolverFor(Configuration configuration, String... apiHosts) {
        ReactorHandlerRegistry registry = new ReactorHandlerRegistry();
        for (String apiHost : apiHosts) {
            NativeApi definition = new NativeApi();
            definition.setId(apiHost + "-id");
            definition.setName(apiHost);
            KafkaListener listener = new KafkaListener();
            listener.setHost(apiHost);
            definition.setListeners(List.of(listener));
            KafkaApiReactor reactor = new KafkaApiReactor(
                new io.gravitee.gateway.reactive.handlers.api.v4.NativeApi(definition),
                List.of(), null, null, null, null, null,
                configuration,
                null, null,
                environmentId -> List.of(),
                null,
                new NoopKafkaReporterService(),
                null, null, null, null, null,
                KafkaRoutingMode.HOST
            );
            // Only acceptors registered here are visible to the resolver built below from this
            // registry.
            registry.register(reactor.acceptors());
        }
        return new DefaultKafkaAcceptorResolver(registry);
    }

    @Test
    void resolves_bootstrap_and_broker_names_of_each_domain_to_their_api_and_broker_id() {
        // Two domains given as indexed list entries; orders is then resolved under the first and
        // payments under the second.
        KafkaAcceptorResolver resolver = resolverFor(
            configuration(Map.of("kafka.routingHostMode.domains[0]", "kafka.local", "kafka.routingHostMode.domains[1]", "kafka.example.test")),
            "orders",
            "payments"
        );

        KafkaAcceptor bootstrap = resolver.resolve("orders.kafka.local", "server");
        assertThat(bootstrap).isNotNull();
        assertThat(((KafkaApiReactor) bootstrap.reactor()).api().getName()).isEqualTo("orders");
        // The bare API host under a domain is the bootstrap name, so it carries no broker id and
        // brokerId gives -1.
        assertThat(bootstrap.brokerId("orders.kafka.local")).isEqualTo(-1);

        KafkaAcceptor broker = resolver.resolve("broker-2-payments.kafka.example.test", "server");
        assertThat(broker).isNotNull();
        assertThat(((KafkaApiReactor) broker.reactor()).api().getName()).isEqualTo("payments");
        assertThat(broker.brokerId("broker-2-payments.kafka.example.test")).isEqualTo(2);
        // The acceptor's pattern has the API host and domain already filled in, leaving only
        // {brokerId} to match.
        assertThat(broker.brokerDomainPatternEvaluated()).isEqualTo("broker-{brokerId}-payments.kafka.example.test");

        // An unconfigured domain, a non-numeric broker id and a null server name each resolve to
        // null instead of throwing.
        assertThat(resolver.resolve("broker-2-orders.kafka.other", "server")).isNull();
        assertThat(resolver.resolve("broker-x-orders.kafka.local", "server")).isNull();
        assertThat(resolver.resolve(null, "server")).isNull();
    }

    @Test
    void broker_pattern_and_separators_come_from_the_configuration_and_the_deprecated_single_domain_still_routes() {
        // Only the single defaultDomain is set, and the pattern and prefix make broker names look
        // like orders-b7.kafka.local.
        KafkaAcceptorResolver resolver = resolverFor(
            configuration(
                Map.of(
                    "kafka.routingHostMode.defaultDomain", "kafka.local",
                    "kafka.routingHostMode.brokerDomainPattern", "{apiHost}-{brokerPrefix}{brokerId}.{defaultDomain}",
                    "kafka.routingHostMode.brokerPrefix", "b"
                )
            ),
            "orders"
        );

        KafkaAcceptor broker = resolver.resolve("orders-b7.kafka.local", "server");
        assertThat(broker).isNotNull();
        assertThat(broker.brokerId("orders-b7.kafka.local")).isEqualTo(7);
        // Once the pattern is overridden, the default broker-N-host form no longer matches.
        assertThat(resolver.resolve("broker-7-orders.kafka.local", "server")).isNull();
    }

    @Test
    void a_domain_list_given_as_a_single_value_is_refused() {
        // Set as one string rather than as indexed entries, the domain list makes resolve throw
        // IllegalArgumentException.
        assertThatThrownBy(() -> RoutingHostModeDomains.resolve(configuration(Map.of("kafka.routingHostMode.domains", "kafka.local"))))
            .isInstanceOf(IllegalArgumentException.class)
            .hasMessageContaining("must be a list");
    }
}
