/*
 * Follows a SASL/PLAIN exchange. The client's single token is split into its NUL-separated parts,
 * and the middle part, the username, is kept as the authorization id. Any broker reply then marks
 * the exchange authenticated, and the caller checks the reply's error on its own.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import java.nio.charset.StandardCharsets;

import lombok.Getter;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;

@Getter
public class PlainSaslIntrospector implements SaslIntrospector {
    private boolean authenticated = false;
    private String authorizationId = null;

    public PlainSaslIntrospector() {
    }

    public boolean handleRequest(byte[] authBytes) {
        String saslPlainMessage = new String(authBytes, StandardCharsets.UTF_8);
        // The limit of 3 keeps any NUL inside the password in the last part. For example
        // "\0alice\0secret" gives ["", "alice", "secret"], so an empty authzid is kept as a
        // leading empty token.
        String[] tokens = saslPlainMessage.split("\0", 3);
        if (tokens.length != 3) {
            throw new SaslAuthenticationException("Invalid SASL/PLAIN response: expected 3 tokens, got " +
                    tokens.length);
        }
        this.authorizationId = tokens[1];
        // PLAIN needs one round trip, so every well-formed token is the last exchange.
        return true;
    }

    @Override
    public void handleResponse(SaslAuthenticateResponse response) {
        this.authenticated = true;
    }
}
