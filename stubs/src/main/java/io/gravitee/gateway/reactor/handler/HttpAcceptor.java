// Stand-in for the gateway host's HTTP acceptor: a host (or any, when null) and path prefix whose requests go to a reactor.
package io.gravitee.gateway.reactor.handler;

public record HttpAcceptor(String host, String path, ReactorHandler reactor) {}
