/*
 * Contract for following one SASL mechanism's exchange: handleRequest sees each client token and
 * reports whether it is the last, and handleResponse sees the broker's reply. getPrincipal builds
 * a User principal from the authorization id once authenticated.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import javax.security.sasl.SaslException;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface SaslIntrospector {

    /**
     * @return true if this request is the last SASL exchange
     */
    boolean handleRequest(byte[] authBytes) throws SaslException;

    void handleResponse(SaslAuthenticateResponse response) throws SaslException;

    boolean isAuthenticated();

    String getAuthorizationId();

    /**
     * Refuses to build a principal before authentication; the authenticator calls this only after
     * isAuthenticated returns true.
     */
    default KafkaPrincipal getPrincipal() {
        if (!isAuthenticated()) {
            throw new SaslAuthenticationException("Principal must be authenticated to be required.");
        }
        return new KafkaPrincipal("User", getAuthorizationId());
    }
}
