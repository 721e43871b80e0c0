// Stand-in for the gateway host's listener of events of one type.
package io.gravitee.common.event;

public interface EventListener<T extends Enum<T>, S> {
    void onEvent(Event<T, S> event);
}
