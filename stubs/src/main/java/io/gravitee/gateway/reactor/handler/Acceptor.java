// Stand-in for the gateway host's acceptor: what a deployed reactor accepts, ordered against its peers.
package io.gravitee.gateway.reactor.handler;

public interface Acceptor<T extends Acceptor<T>> extends Comparable<T> {
    ReactorHandler reactor();
}
