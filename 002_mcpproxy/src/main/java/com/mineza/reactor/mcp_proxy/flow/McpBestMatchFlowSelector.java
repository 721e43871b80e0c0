/*
 * Reports the same empty path for every non-null flow to the inherited best-match selection, and
 * no path for a null flow.
 */
package com.mineza.reactor.mcp_proxy.flow;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.gateway.reactive.v4.flow.AbstractBestMatchFlowSelector;

import java.util.Optional;

/**
 * Selects flow configuration for Mcp wildcard path.
 */
public class McpBestMatchFlowSelector extends AbstractBestMatchFlowSelector<Flow> {

    @Override
    protected Optional<String> providePath(Flow flow) {
        if (flow != null) {
            // The value is an empty string for every flow, whatever the flow itself declares.
            return Optional.of("");
        }
        return Optional.empty();
    }
}
