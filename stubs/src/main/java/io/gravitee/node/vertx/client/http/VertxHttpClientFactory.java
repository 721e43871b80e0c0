// Stand-in for the gateway host's Vert.x HTTP client factory: a Vert.x client aimed at a default target.
package io.gravitee.node.vertx.client.http;

import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import lombok.Builder;

@Builder
public class VertxHttpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final String defaultTarget;
    private final VertxHttpClientOptions httpOptions;

    /** Requests go to the default target unless their own options name a host, port or TLS. */
    public HttpClient createHttpClient() {
        URI target = URI.create(defaultTarget);
        boolean ssl = "https".equalsIgnoreCase(target.getScheme());
        HttpClientOptions options = new HttpClientOptions()
            .setDefaultHost(target.getHost())
            .setDefaultPort(target.getPort() != -1 ? target.getPort() : ssl ? 443 : 80)
            .setSsl(ssl)
            .setConnectTimeout((int) httpOptions.getConnectTimeout())
            .setIdleTimeoutUnit(TimeUnit.MILLISECONDS)
            .setReadIdleTimeout((int) httpOptions.getReadTimeout())
            .setIdleTimeout((int) httpOptions.getIdleTimeout());
        return vertx.createHttpClient(options);
    }
}
