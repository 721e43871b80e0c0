// Stand-in for the gateway host's TCP server factory: plain Vert.x server options, TLS from a keystore under <prefix>.ssl.keystore.*.
package io.gravitee.node.vertx.server.tcp;

import io.gravitee.node.api.certificate.KeyStoreLoaderFactoryRegistry;
import io.gravitee.node.api.certificate.KeyStoreLoaderOptions;
import io.gravitee.node.api.certificate.TrustStoreLoaderOptions;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetServerOptions;
import io.vertx.core.net.PfxOptions;
import io.vertx.rxjava3.core.Vertx;

public class VertxTcpServerFactory {

    private final Vertx vertx;

    /**
     * Both registries are ignored in this stub, which reads the keystore file directly, while the
     * host's factory loads its key and trust stores through them.
     */
    public VertxTcpServerFactory(
        Vertx vertx,
        KeyStoreLoaderFactoryRegistry<KeyStoreLoaderOptions> keyStoreLoaderFactoryRegistry,
        KeyStoreLoaderFactoryRegistry<TrustStoreLoaderOptions> trustStoreLoaderFactoryRegistry
    ) {
        this.vertx = vertx;
    }

    public VertxTcpServer create(VertxTcpServerOptions tcpOptions) {
        NetServerOptions options = new NetServerOptions().setHost(tcpOptions.getHost()).setPort(tcpOptions.getPort());
        if (tcpOptions.isSecured()) {
            options.setSsl(true).setSni(tcpOptions.isSni());
            String path = tcpOptions.property("ssl.keystore.path", null);
            String password = tcpOptions.property("ssl.keystore.password", null);
            if ("jks".equalsIgnoreCase(tcpOptions.property("ssl.keystore.type", "pkcs12"))) {
                options.setKeyCertOptions(new JksOptions().setPath(path).setPassword(password));
            } else {
                options.setKeyCertOptions(new PfxOptions().setPath(path).setPassword(password));
            }
        }
        return new VertxTcpServer(vertx, options);
    }
}
