// Stand-in for the gateway host's HTTP acceptor factory (passed through only).
package io.gravitee.gateway.reactor.handler;

public interface HttpAcceptorFactory {}
