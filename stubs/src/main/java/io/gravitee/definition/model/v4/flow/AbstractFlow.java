// Stand-in for the gateway host's v4 flow (the fields every API type shares).
package io.gravitee.definition.model.v4.flow;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractFlow {

    private String name;
    private boolean enabled = true;
}
