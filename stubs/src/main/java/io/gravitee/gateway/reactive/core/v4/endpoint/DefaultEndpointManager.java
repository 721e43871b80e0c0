// Stand-in for the gateway host's endpoint manager: one connector per endpoint of the API definition; endpoints marked down are left out.
package io.gravitee.gateway.reactive.core.v4.endpoint;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each endpoint, typed by its group when untyped; next picks the first up endpoint matching
 * by its own or group name, or the first when no name is given.
 */
public class DefaultEndpointManager implements EndpointManager {

    private final List<ManagedEndpoint> endpoints = new ArrayList<>();

    public DefaultEndpointManager(Api definition, EndpointConnectorPluginManager pluginManager) {
        for (EndpointGroup group : definition.getEndpointGroups()) {
            ManagedEndpointGroup managedGroup = new ManagedEndpointGroup(group);
            for (Endpoint endpoint : group.getEndpoints()) {
                String type = endpoint.getType() != null ? endpoint.getType() : group.getType();
                var connector = pluginManager == null ? null : pluginManager.create(type, group.getName(), endpoint.getName(), endpoint.getConfiguration());
                endpoints.add(new ManagedEndpoint(endpoint, managedGroup, connector));
            }
        }
    }

    @Override
    public List<ManagedEndpoint> all() {
        return endpoints.stream().filter(ManagedEndpoint::isUp).toList();
    }

    @Override
    public ManagedEndpoint next(EndpointCriteria criteria) {
        String name = criteria == null ? null : criteria.name();
        return all()
            .stream()
            .filter(ep -> name == null || name.equals(ep.getDefinition().getName()) || name.equals(ep.getGroup().getDefinition().getName()))
            .findFirst()
            .orElse(null);
    }
}
