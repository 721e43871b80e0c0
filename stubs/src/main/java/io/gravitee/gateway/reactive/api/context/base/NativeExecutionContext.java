// Stand-in for the gateway host's execution context of a native (non-HTTP) API.
package io.gravitee.gateway.reactive.api.context.base;

public interface NativeExecutionContext extends BaseExecutionContext {}
