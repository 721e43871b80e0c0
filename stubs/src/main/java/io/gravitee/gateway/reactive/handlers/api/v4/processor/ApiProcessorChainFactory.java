// Stand-in for the gateway host's API processor chain factory (passed through only).
package io.gravitee.gateway.reactive.handlers.api.v4.processor;

public interface ApiProcessorChainFactory {}
