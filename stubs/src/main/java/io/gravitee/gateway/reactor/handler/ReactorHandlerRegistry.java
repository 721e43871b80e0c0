// Stand-in for the gateway host's registry of started reactors and their acceptors.
package io.gravitee.gateway.reactor.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactorHandlerRegistry {

    private final List<Acceptor<?>> acceptors = new CopyOnWriteArrayList<>();

    public void register(List<? extends Acceptor<?>> reactorAcceptors) {
        acceptors.addAll(reactorAcceptors);
    }

    public void unregister(List<? extends Acceptor<?>> reactorAcceptors) {
        acceptors.removeAll(reactorAcceptors);
    }

    /** The acceptors of the given type, in their natural order. */
    public <T extends Acceptor<T>> List<T> getAcceptors(Class<T> type) {
        return acceptors.stream().filter(type::isInstance).map(type::cast).sorted().toList();
    }
}
