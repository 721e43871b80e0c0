// Stand-in for the gateway host's event manager: each listener is handed the events of the type it subscribed to, until it unsubscribes.
package io.gravitee.common.event;

public interface EventManager {
    <T extends Enum<T>, S> void subscribeForEvents(EventListener<T, S> listener, Class<T> type);

    <T extends Enum<T>, S> void unsubscribeForEvents(EventListener<T, S> listener, Class<T> type);

    <T extends Enum<T>, S> void publishEvent(T type, S content);
}
