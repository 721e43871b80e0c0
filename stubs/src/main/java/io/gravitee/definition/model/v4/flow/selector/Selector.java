// Stand-in for the gateway host's flow selector.
package io.gravitee.definition.model.v4.flow.selector;

import lombok.Getter;

@Getter
public abstract class Selector {

    private final SelectorType type;

    protected Selector(SelectorType type) {
        this.type = type;
    }
}
