// Stand-in for the gateway host's LLM endpoint connector contract (the connector plug-in implements it).
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import java.util.Collection;
import java.util.function.Function;

public interface LLMProxyEndpointSyncConnector extends BaseEndpointConnector {
    /** The model names this endpoint serves. */
    Collection<String> models();

    /** The model ids this endpoint serves, each as prefix + separator + name (and bare forms its governance allows). */
    Collection<String> models(String prefix, String separator);

    /** Looks a requested model id up among the ids {@link #models(String, String)} gives. */
    Function<String, ? extends Collection<SupportedModel>> supportedModelsLookupFunction(String prefix, String separator);

    record SupportedModel(String modelName, int priority) {}
}
