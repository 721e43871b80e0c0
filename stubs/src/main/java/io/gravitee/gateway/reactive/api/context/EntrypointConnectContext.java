// Stand-in for the gateway host's context of the entrypoint connect phase.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;

public interface EntrypointConnectContext extends NativeExecutionContext {}
