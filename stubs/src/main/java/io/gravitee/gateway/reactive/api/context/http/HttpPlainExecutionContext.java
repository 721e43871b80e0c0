// Stand-in for the gateway host's execution context of a plain (request/response) HTTP exchange.
package io.gravitee.gateway.reactive.api.context.http;

public interface HttpPlainExecutionContext extends HttpExecutionContext {}
