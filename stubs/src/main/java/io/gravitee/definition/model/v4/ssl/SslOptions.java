// Stand-in for the gateway host's definition TLS options of an endpoint.
package io.gravitee.definition.model.v4.ssl;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SslOptions {

    private boolean trustAll;
    private boolean hostnameVerifier = true;
    private String trustStorePath;
    private String trustStorePassword;
    private String trustStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyStoreType;
}
