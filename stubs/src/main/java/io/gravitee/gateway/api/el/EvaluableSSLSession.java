// Stand-in for the gateway host's EL view of a TLS session.
package io.gravitee.gateway.api.el;

import io.gravitee.gateway.reactive.api.context.TlsSession;

public class EvaluableSSLSession {

    private final TlsSession tlsSession;

    public EvaluableSSLSession(TlsSession tlsSession) {
        this.tlsSession = tlsSession;
    }

    public String getProtocol() {
        return tlsSession != null ? tlsSession.protocol() : null;
    }

    public String getPeerHost() {
        return tlsSession != null ? tlsSession.peerHost() : null;
    }
}
