/*
 * A Kafka principal that also carries the OAuth bearer token negotiated during SASL login, so code
 * holding the principal can reach that token through the generated getter.
 */
package com.mineza.reactor.nativekafka.server.security;

import lombok.Getter;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.oauthbearer.internals.secured.BasicOAuthBearerToken;

public class BearerTokenKafkaPrincipal extends KafkaPrincipal {

    @Getter
    private final BasicOAuthBearerToken bearerToken;
    public BearerTokenKafkaPrincipal(String principalType, String name, BasicOAuthBearerToken bearerToken, boolean authenticated) {
        super(principalType, name, authenticated);
        this.bearerToken = bearerToken;
    }
}
