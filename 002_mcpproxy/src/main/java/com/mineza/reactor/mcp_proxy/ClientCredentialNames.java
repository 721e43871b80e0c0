package com.mineza.reactor.mcp_proxy;

import io.gravitee.definition.model.v4.plan.Plan;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.node.api.configuration.Configuration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The header and query parameter names under which clients send their credentials to one API. The
 * API's plans say which kinds it takes: an api-key plan reads the API key header and query
 * parameter that the gateway configuration names, a jwt or oauth2 plan the Authorization header.
 */
record ClientCredentialNames(Set<String> headers, Set<String> queryParameters) {
    static final String API_KEY_HEADER_PROPERTY = "mcp.client-credentials.api-key-header";
    static final String API_KEY_QUERY_PARAMETER_PROPERTY = "mcp.client-credentials.api-key-query-parameter";
    static final String DEFAULT_API_KEY_HEADER = "X-API-Key";
    static final String DEFAULT_API_KEY_QUERY_PARAMETER = "api-key";

    static ClientCredentialNames of(Configuration configuration, Api api) {
        Set<String> headers = new LinkedHashSet<>();
        Set<String> queryParameters = new LinkedHashSet<>();
        for (Plan plan : api.getDefinition().getPlans()) {
            String type = plan.getSecurity() == null ? null : plan.getSecurity().getType();
            if ("api-key".equalsIgnoreCase(type)) {
                headers.add(configuration.getProperty(API_KEY_HEADER_PROPERTY, String.class, DEFAULT_API_KEY_HEADER));
                queryParameters.add(configuration.getProperty(API_KEY_QUERY_PARAMETER_PROPERTY, String.class, DEFAULT_API_KEY_QUERY_PARAMETER));
            } else if ("jwt".equalsIgnoreCase(type) || "oauth2".equalsIgnoreCase(type)) {
                headers.add("Authorization");
            }
        }
        return new ClientCredentialNames(Set.copyOf(headers), Set.copyOf(queryParameters));
    }
}
