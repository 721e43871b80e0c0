// Stand-in for the gateway host's TCP client options.
package io.gravitee.node.vertx.client.tcp;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class VertxTcpClientOptions {

    private final boolean tcpKeepAlive;
}
