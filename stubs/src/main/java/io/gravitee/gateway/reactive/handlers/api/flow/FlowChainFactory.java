// Stand-in for the gateway host's platform flow chain factory.
package io.gravitee.gateway.reactive.handlers.api.flow;

public interface FlowChainFactory {}
