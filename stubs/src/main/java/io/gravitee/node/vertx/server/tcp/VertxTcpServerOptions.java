// Stand-in for the gateway host's TCP server options: host, port and TLS (keystore, SNI) read from the environment under a prefix.
package io.gravitee.node.vertx.server.tcp;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import org.springframework.core.env.Environment;

@Getter
@SuperBuilder
public class VertxTcpServerOptions {

    private final String id;
    private final String prefix;
    private final Environment environment;
    private final int defaultPort;
    private final Integer port;
    private final boolean sni;
    private final boolean secured;
    private final boolean openssl;

    public String getHost() {
        return property("host", "0.0.0.0");
    }

    public int getPort() {
        return port != null ? port : Integer.parseInt(property("port", String.valueOf(defaultPort)));
    }

    /** TLS is on when asked by the builder or by the "secured" setting. */
    public boolean isSecured() {
        return secured || Boolean.parseBoolean(property("secured", "false"));
    }

    public String property(String key, String defaultValue) {
        return environment == null ? defaultValue : environment.getProperty(prefix + "." + key, defaultValue);
    }
}
