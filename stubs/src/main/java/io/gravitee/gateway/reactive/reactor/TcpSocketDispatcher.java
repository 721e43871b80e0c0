// Stand-in for the gateway host's dispatcher of accepted TCP sockets to the API that serves them.
package io.gravitee.gateway.reactive.reactor;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.rxjava3.core.net.NetSocket;

public interface TcpSocketDispatcher {
    Completable dispatch(NetSocket socket, String serverId);
}
