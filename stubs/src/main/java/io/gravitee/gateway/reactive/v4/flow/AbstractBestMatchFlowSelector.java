// Stand-in for the gateway host's best-match flow selector: picks among flows by the path each one provides.
package io.gravitee.gateway.reactive.v4.flow;

import java.util.Optional;

public abstract class AbstractBestMatchFlowSelector<T> {

    /** The path the flow is matched on, or empty when it has none. */
    protected abstract Optional<String> providePath(T flow);
}
