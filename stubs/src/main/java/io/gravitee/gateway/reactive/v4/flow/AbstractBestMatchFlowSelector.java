// Stand-in for the gateway host's best-match flow selector: picks the flow whose path best matches the request path.
package io.gravitee.gateway.reactive.v4.flow;

import java.util.List;
import java.util.Optional;

public abstract class AbstractBestMatchFlowSelector<T> {

    /** The path the flow is matched on, or empty when it has none. */
    protected abstract Optional<String> providePath(T flow);

    /** The flow with the longest path that starts the request path; the first declared among equals. */
    public Optional<T> select(List<T> flows, String requestPath) {
        T best = null;
        int bestLength = -1;
        for (T flow : flows) {
            Optional<String> path = providePath(flow);
            if (path.isPresent() && (requestPath == null ? "" : requestPath).startsWith(path.get()) && path.get().length() > bestLength) {
                best = flow;
                bestLength = path.get().length();
            }
        }
        return Optional.ofNullable(best);
    }
}
