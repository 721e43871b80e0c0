// Stand-in for the gateway host's TCP server: each instance is a Vert.x NetServer on the same options.
package io.gravitee.node.vertx.server.tcp;

import io.vertx.core.net.NetServerOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetServer;

public class VertxTcpServer {

    private final Vertx vertx;
    private final NetServerOptions options;

    VertxTcpServer(Vertx vertx, NetServerOptions options) {
        this.vertx = vertx;
        this.options = options;
    }

    public NetServer newInstance() {
        return vertx.createNetServer(new NetServerOptions(options));
    }
}
