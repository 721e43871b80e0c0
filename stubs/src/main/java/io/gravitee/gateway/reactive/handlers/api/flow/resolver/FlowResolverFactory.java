// Stand-in for the gateway host's flow resolver factory (passed through only).
package io.gravitee.gateway.reactive.handlers.api.flow.resolver;

public interface FlowResolverFactory {}
