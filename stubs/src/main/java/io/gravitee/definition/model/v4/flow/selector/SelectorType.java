// Stand-in for the gateway host's flow selector type.
package io.gravitee.definition.model.v4.flow.selector;

public enum SelectorType {
    MCP,
}
