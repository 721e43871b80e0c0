// Stand-in for the gateway host's reactor handler: what serves the requests of a deployed reactable.
package io.gravitee.gateway.reactor.handler;

import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface ReactorHandler {
    ReactorHandler start() throws Exception;

    ReactorHandler stop() throws Exception;

    default ReactorHandler preStop() throws Exception {
        return this;
    }

    Completable handle(MutableExecutionContext ctx);
}
