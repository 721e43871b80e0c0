// Stand-in for the gateway host's MCP flow selector: the MCP methods a flow runs for.
package io.gravitee.definition.model.v4.flow.selector;

import java.util.LinkedHashSet;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class McpSelector extends Selector {

    private Set<String> methods = new LinkedHashSet<>();

    public McpSelector() {
        super(SelectorType.MCP);
    }
}
