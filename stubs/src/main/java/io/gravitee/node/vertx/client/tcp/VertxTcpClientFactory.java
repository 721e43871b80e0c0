// Stand-in for the gateway host's TCP client factory: a Vert.x NetClient, with TLS when the target is secured.
package io.gravitee.node.vertx.client.tcp;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.ssl.SslOptions;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.PfxOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetClient;
import lombok.Builder;

@Builder
public class VertxTcpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final VertxTcpTarget tcpTarget;
    private final SslOptions sslOptions;
    private final VertxTcpClientOptions tcpOptions;

    public NetClient createTcpClient() {
        NetClientOptions options = new NetClientOptions();
        if (tcpOptions != null) {
            options.setTcpKeepAlive(tcpOptions.isTcpKeepAlive());
        }
        if (tcpTarget != null && tcpTarget.isSecured()) {
            options.setSsl(true);
            if (sslOptions != null) {
                options.setTrustAll(sslOptions.isTrustAll());
                options.setHostnameVerificationAlgorithm(sslOptions.isHostnameVerifier() && !sslOptions.isTrustAll() ? "HTTPS" : "");
                // Only the trust store is applied in this stub and the key store fields are
                // ignored, so no client certificate is sent, unlike the host's factory, which sets
                // it too.
                if (sslOptions.getTrustStorePath() != null) {
                    options.setTrustOptions(
                        "jks".equalsIgnoreCase(sslOptions.getTrustStoreType())
                            ? new JksOptions().setPath(sslOptions.getTrustStorePath()).setPassword(sslOptions.getTrustStorePassword())
                            : new PfxOptions().setPath(sslOptions.getTrustStorePath()).setPassword(sslOptions.getTrustStorePassword())
                    );
                }
            }
        }
        return vertx.createNetClient(options);
    }
}
