// Stand-in for the gateway host's HTTP client options (times in milliseconds).
package io.gravitee.node.vertx.client.http;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VertxHttpClientOptions {

    private long connectTimeout;
    private long readTimeout;
    private long idleTimeout;
}
