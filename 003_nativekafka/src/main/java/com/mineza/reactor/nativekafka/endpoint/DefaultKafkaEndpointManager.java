package com.mineza.reactor.nativekafka.endpoint;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfigurationEvaluator;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfigurationEvaluator;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpoint;
import io.gravitee.definition.model.v4.nativeapi.NativeEndpointGroup;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.exception.PluginConfigurationException;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the endpoint for a connection once and caches it on the connection context, so later
 * calls for that connection reuse it.
 */
public class DefaultKafkaEndpointManager implements KafkaEndpointManager {

    public static String ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT = "ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT";

    private static final Logger log = LoggerFactory.getLogger(DefaultKafkaEndpointManager.class);

    private final NativeApi nativeApi;
    private final PluginConfigurationHelper pluginConfigurationHelper;
    /** One per API, so that the brokers mapped on one connection are known to the next ones. */
    private final BrokerResolver brokerResolver;

    public DefaultKafkaEndpointManager(NativeApi nativeApi, PluginConfigurationHelper pluginConfigurationHelper, BrokerResolver brokerResolver) {
        this.nativeApi = nativeApi;
        this.pluginConfigurationHelper = pluginConfigurationHelper;
        this.brokerResolver = brokerResolver;
    }

    @Override
    public Single<ManagedEndpoint> next(KafkaConnectionContext ctx) {
        // The endpoint is stored only after it is created successfully. A failed creation leaves
        // the attribute unset, so the next call tries again.
        if (ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT) == null) {
            return createEndpoint(ctx)
                .doOnSuccess(endpoint -> ctx.putInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT, endpoint));
        }

        // Later calls get the same instance, so its bootstrap round-robin position carries over
        // between calls on this connection.
        return Single.just(ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT));
    }

    /**
     * Only the first endpoint group and its first endpoint are used; any other groups or endpoints
     * are ignored.
     */
    /** Built with no connection: expressions of the configuration are left as they are. */
    @Override
    public Single<ManagedEndpoint> forApiVersions(DeploymentContext deploymentContext) {
        return createEndpoint(null);
    }

    private Single<ManagedEndpoint> createEndpoint(KafkaConnectionContext ctx) {
        // A null or empty group list fails the returned Single rather than throwing.
        if (nativeApi.getEndpointGroups() == null || nativeApi.getEndpointGroups().isEmpty()) {
            logError(ctx, "No endpoint group found");
            return Single.error(new Exception("No endpoint group found"));
        }

        // TODO support for endpoint group plan
        NativeEndpointGroup endpointGroup = nativeApi.getEndpointGroups().get(0);

        // A null first group, or one with null or no endpoints, also fails the Single.
        if (endpointGroup == null || endpointGroup.getEndpoints() == null || endpointGroup.getEndpoints().isEmpty()) {
            logError(ctx, "No endpoint found");
            return Single.error(new Exception("No endpoint found"));
        }

        // TODO support for endpoint group load balancing plan
        NativeEndpoint nativeEndpoint = endpointGroup.getEndpoints().get(0);

        // Read the configuration from the API definition
        try {
            // Any PluginConfigurationException from the reads below is caught and turned into a
            // failed Single. When inheritConfiguration is true the group's shared configuration is
            // read; otherwise the endpoint's override is read.
            NativeKafkaEndpointConnectorConfiguration endpointConfiguration = pluginConfigurationHelper.readConfiguration(
                NativeKafkaEndpointConnectorConfiguration.class,
                nativeEndpoint.getConfiguration()
            );

            // Get the inherited or overridden shared configuration
            NativeKafkaEndpointConnectorSharedConfiguration endpointSharedConfiguration = nativeEndpoint.isInheritConfiguration()
                ? pluginConfigurationHelper.readConfiguration(
                    NativeKafkaEndpointConnectorSharedConfiguration.class,
                    endpointGroup.getSharedConfiguration()
                )
                : pluginConfigurationHelper.readConfiguration(
                    NativeKafkaEndpointConnectorSharedConfiguration.class,
                    nativeEndpoint.getSharedConfigurationOverride()
                );

            // Evaluate the configurations against the connection context
            NativeKafkaEndpointConnectorConfigurationEvaluator nativeKafkaEndpointConnectorConfigurationEvaluator =
                new NativeKafkaEndpointConnectorConfigurationEvaluator(endpointConfiguration);

            // Both evaluations are zipped, so if either one fails the whole result fails.
            // Subscription happens on the io scheduler and the result is delivered on the
            // computation scheduler.
            NativeKafkaEndpointConnectorSharedConfigurationEvaluator nativeKafkaEndpointConnectorSharedConfigurationEvaluator =
                new NativeKafkaEndpointConnectorSharedConfigurationEvaluator(endpointSharedConfiguration);

            // Ensure the evaluation of the configurations is not blocking
            return Single
                .zip(
                    nativeKafkaEndpointConnectorConfigurationEvaluator.eval(ctx),
                    nativeKafkaEndpointConnectorSharedConfigurationEvaluator.eval(ctx),
                    (configurationResult, sharedConfigurationResult) ->
                        (ManagedEndpoint) new DefaultManagedEndpoint(
                            nativeEndpoint.getName(),
                            sharedConfigurationResult,
                            configurationResult,
                            brokerResolver
                        )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation());
        } catch (PluginConfigurationException pce) {
            // The cause is only logged here; the returned error carries a generic message without
            // it.
            logError(ctx, "Unable to create endpoint", pce);
            return Single.error(new Exception("Unable to create endpoint"));
        }
    }

    private void logError(KafkaConnectionContext ctx, String message, Object... args) {
        if (ctx == null) {
            ApiLog.error(nativeApi.getId(), log, message, args);
        } else {
            ApiLog.error((KafkaConnectionContextInternal) ctx, log, message, args);
        }
    }
}
