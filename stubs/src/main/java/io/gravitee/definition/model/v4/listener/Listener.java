// Stand-in for the gateway host's v4 API listener.
package io.gravitee.definition.model.v4.listener;

import lombok.Getter;

@Getter
public abstract class Listener {

    private final ListenerType type;

    protected Listener(ListenerType type) {
        this.type = type;
    }
}
