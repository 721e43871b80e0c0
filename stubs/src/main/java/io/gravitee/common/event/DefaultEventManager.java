// Stand-in for the gateway host's event manager: events are handed at once, on the publisher's thread, to the listeners of their type.
package io.gravitee.common.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultEventManager implements EventManager {

    private final Map<Class<?>, List<EventListener<?, ?>>> listeners = new ConcurrentHashMap<>();

    @Override
    public <T extends Enum<T>, S> void subscribeForEvents(EventListener<T, S> listener, Class<T> type) {
        listeners.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public <T extends Enum<T>, S> void unsubscribeForEvents(EventListener<T, S> listener, Class<T> type) {
        listeners.getOrDefault(type, new CopyOnWriteArrayList<>()).remove(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>, S> void publishEvent(T type, S content) {
        var event = new Event<>(type, content);
        listeners.getOrDefault(type.getDeclaringClass(), List.of()).forEach(listener -> ((EventListener<T, S>) listener).onEvent(event));
    }
}
