// Stand-in for the gateway host's connection drain manager: a drain request tells every listener to drain the connections opened until now.
package io.gravitee.gateway.reactive.core.connection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class DefaultConnectionDrainManager implements ConnectionDrainManager {

    private final Map<String, Consumer<Long>> listeners = new ConcurrentHashMap<>();

    @Override
    public String registerListener(Consumer<Long> listener) {
        String id = UUID.randomUUID().toString();
        listeners.put(id, listener);
        return id;
    }

    @Override
    public void unregisterListener(String listenerId) {
        listeners.remove(listenerId);
    }

    public void requestDrain() {
        long drainAt = System.currentTimeMillis();
        listeners.values().forEach(listener -> listener.accept(drainAt));
    }
}
