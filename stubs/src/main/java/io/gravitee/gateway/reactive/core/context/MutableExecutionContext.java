// Stand-in for the gateway host's mutable request execution context.
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

public interface MutableExecutionContext extends HttpPlainExecutionContext {
    MutableExecutionContext entityResolver(EntityResolver entityResolver);

    EntityResolver entityResolver();
}
