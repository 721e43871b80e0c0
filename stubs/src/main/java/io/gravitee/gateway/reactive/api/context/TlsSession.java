// Stand-in for the gateway host's view of the TLS session of a connection.
package io.gravitee.gateway.reactive.api.context;

import javax.net.ssl.SSLSession;

public class TlsSession {

    private final SSLSession sslSession;

    public TlsSession(SSLSession sslSession) {
        this.sslSession = sslSession;
    }

    public String protocol() {
        return sslSession != null ? sslSession.getProtocol() : null;
    }

    public String peerHost() {
        return sslSession != null ? sslSession.getPeerHost() : null;
    }
}
