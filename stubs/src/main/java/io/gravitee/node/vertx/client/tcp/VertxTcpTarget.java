// Stand-in for the gateway host's TCP client target.
package io.gravitee.node.vertx.client.tcp;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class VertxTcpTarget {

    private final boolean secured;
}
