// Stand-in for the gateway host's API flow chain factory.
package io.gravitee.gateway.reactive.handlers.api.v4.flow;

public interface FlowChainFactory {}
