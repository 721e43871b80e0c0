/*
 * A security provider that maps the SASL server factory service for the OAUTHBEARER mechanism to
 * Kafka's OAuthBearerSaslServerFactory class. The constructor is protected, so within this code
 * registration goes through initialize.
 */
package com.mineza.reactor.nativekafka.server.security;

import java.security.Provider;
import java.security.Security;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServer;

public class BearerTokenSaslServerProvider extends Provider {

    private static final long serialVersionUID = -1476574606215301814L;

    protected BearerTokenSaslServerProvider() {
        super("Gravitee custom Oauth bearer SASL/PLAIN Server Provider", "1.0", "Gravitee custom Oauth bearer SASL/PLAIN Server Provider for Kafka");
        put("SaslServerFactory."  + OAuthBearerLoginModule.OAUTHBEARER_MECHANISM, OAuthBearerSaslServer.OAuthBearerSaslServerFactory.class.getName());
    }

    public static void initialize() {
        // Security.addProvider appends the provider at the lowest priority and adds nothing if a
        // provider with the same name is already installed, so repeated calls keep a single entry.
        Security.addProvider(new BearerTokenSaslServerProvider());
    }
}
