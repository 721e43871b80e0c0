/*
 * canCreate tests the definition's version, type and listeners; create does not test them again,
 * so it relies on canCreate having accepted the API. create builds the per-API parts (a policy
 * manager, a deployment context holding the definition, a resource lifecycle manager and an
 * endpoint manager) and hands them, with the gateway-wide beans held in fields, to the
 * KafkaApiReactor constructor. The routing mode decides which broker resolver the endpoint manager
 * gets.
 */
package com.mineza.reactor.nativekafka;

import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.broker.DefaultBrokerResolver;
import com.mineza.reactor.nativekafka.broker.PortBasedBrokerResolver;
import com.mineza.reactor.nativekafka.client.KafkaClientFactory;
import com.mineza.reactor.nativekafka.endpoint.DefaultKafkaEndpointManager;
import com.mineza.reactor.nativekafka.policy.KafkaPolicyChainFactory;
import com.mineza.reactor.nativekafka.reporter.KafkaReporterService;
import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;
import com.mineza.reactor.nativekafka.server.KafkaServerManager;
import com.mineza.reactor.nativekafka.server.authentication.KafkaServerChannelConfigFactory;
import com.mineza.reactor.nativekafka.tracing.KafkaTracingConfig;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.nativeapi.kafka.KafkaListener;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.resource.DefaultResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.policy.PolicyPluginManager;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;

/**
 * Builds a {@link KafkaApiReactor} for each native Kafka API (V4, of type NATIVE, with a Kafka listener); every other
 * API is left to other factories through canCreate. Each reactor gets its own policy manager and policy chain factory,
 * endpoint manager and deployment context, and shares the gateway's Kafka server, clients and services.
 */
@RequiredArgsConstructor
public class KafkaApiReactorFactory {

    /**
     * The parent of each deployment context, so components the API does not define are looked up
     * among the gateway's beans.
     */
    private final ApplicationContext applicationContext;
    private final Configuration configuration;
    private final Node node;
    private final PolicyFactoryManager kafkaPolicyFactoryManager;
    /**
     * Queried on each create, so a reactor sees the policy plug-ins installed at the moment it is
     * built.
     */
    private final PolicyPluginManager policyPluginManager;
    private final KafkaClientFactory kafkaClientFactory;
    private final KafkaServerChannelConfigFactory kafkaChannelConfigFactory;
    private final KafkaServerManager kafkaServerManager;
    private final AccessPointManager accessPointManager;
    private final EventManager eventManager;
    private final KafkaReporterService kafkaReporterService;
    private final ConnectionDrainManager connectionDrainManager;
    /**
     * Selects the broker resolver here and is also passed to every reactor.
     */
    private final KafkaRoutingMode routingMode;
    private final KafkaTracingConfig kafkaTracingConfig;

    /**
     * All three conditions must hold; a V4 NATIVE API whose listeners include no KafkaListener, or
     * that has no listeners at all, is refused.
     */
    public boolean canCreate(NativeApi api) {
        var definition = api.getDefinition();
        return (
            definition.getDefinitionVersion() == DefinitionVersion.V4 &&
            definition.getType() == ApiType.NATIVE &&
            definition.getListeners().stream().anyMatch(KafkaListener.class::isInstance)
        );
    }

    public KafkaApiReactor create(NativeApi api) {
        var definition = api.getDefinition();
        // A new manager per API, so its set of used plug-ins is separate and stopping one API
        // cleans up only that API's plug-ins.
        var policyManager = new KafkaPolicyManager(kafkaPolicyFactoryManager, policyPluginManager.findAll());
        // The API's components: its definition, then the gateway's beans (Vert.x, node, ...).
        var deploymentContext = new DefaultDeploymentContext(applicationContext)
            .component(io.gravitee.definition.model.v4.nativeapi.NativeApi.class, definition);
        // The same policy manager goes to both the chain factory and the reactor, and the
        // deployment context is given both as itself and as a component lookup.
        return new KafkaApiReactor(
            api,
            new ArrayList<>(),
            kafkaClientFactory,
            kafkaChannelConfigFactory,
            deploymentContext::getComponent,
            new KafkaPolicyChainFactory(policyManager),
            policyManager,
            configuration,
            new DefaultResourceLifecycleManager(),
            new DefaultKafkaEndpointManager(definition, new PluginConfigurationHelper(), brokerResolver(definition)),
            accessPointManager,
            eventManager,
            kafkaReporterService,
            node,
            connectionDrainManager,
            deploymentContext,
            kafkaTracingConfig,
            kafkaServerManager,
            routingMode
        );
    }

    /** Brokers are told apart by host name in host routing, by port under the listener's host in port routing. */
    private BrokerResolver brokerResolver(io.gravitee.definition.model.v4.nativeapi.NativeApi definition) {
        // Port routing takes the host of the first Kafka listener; a missing listener gives a null
        // host, which only an API that canCreate would refuse can lead to.
        if (routingMode == KafkaRoutingMode.PORT) {
            var listener = definition.getListeners().stream().filter(KafkaListener.class::isInstance).map(KafkaListener.class::cast).findFirst();
            return new PortBasedBrokerResolver(listener.map(KafkaListener::getHost).orElse(null));
        }
        // Host routing builds its resolver from the gateway configuration and the API definition.
        return new DefaultBrokerResolver(configuration, definition);
    }
}
