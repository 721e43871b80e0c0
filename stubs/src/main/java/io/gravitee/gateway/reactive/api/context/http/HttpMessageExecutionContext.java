// Stand-in for the gateway host's execution context of a message exchange.
package io.gravitee.gateway.reactive.api.context.http;

public interface HttpMessageExecutionContext extends HttpExecutionContext {}
