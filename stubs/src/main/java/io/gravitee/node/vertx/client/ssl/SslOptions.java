// Stand-in for the gateway host's client TLS options.
package io.gravitee.node.vertx.client.ssl;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SslOptions {

    private boolean trustAll;
    private boolean hostnameVerifier = true;
    private boolean openSsl;
    private String trustStorePath;
    private String trustStorePassword;
    private String trustStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreType;
}
