// Stand-in for the gateway host's API reactor.
package io.gravitee.gateway.reactive.reactor;

import io.gravitee.gateway.reactor.handler.ReactorHandler;

public interface ApiReactor<T> extends ReactorHandler {
    T api();
}
