/*
 * Builds the Kafka principal for each authenticated connection, choosing it by the SASL server
 * that ran the handshake. An OAUTHBEARER session yields a BearerTokenKafkaPrincipal holding the
 * negotiated token. SCRAM and PLAIN sessions yield a plain User principal named by the
 * authorization ID. Every other context, including non-SASL ones, goes to the inherited default
 * builder.
 */
package com.mineza.reactor.nativekafka.server.security;

import java.util.Map;

import javax.security.sasl.SaslServer;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SaslAuthenticationContext;
import org.apache.kafka.common.security.authenticator.DefaultKafkaPrincipalBuilder;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerSaslServer;
import org.apache.kafka.common.security.oauthbearer.internals.secured.BasicOAuthBearerToken;
import org.apache.kafka.common.security.plain.internals.PlainSaslServer;
import org.apache.kafka.common.security.scram.internals.ScramSaslServer;

public class GraviteeKafkaPrincipalBuilder extends DefaultKafkaPrincipalBuilder  implements Configurable {
    public GraviteeKafkaPrincipalBuilder() {
        super(null, null);
    }

    /**
     * Configs are ignored; the builder keeps no settings of its own.
     */
    @Override
    public void configure(Map<String, ?> configs) {
        // do nothing
    }

    @Override
    public KafkaPrincipal build(AuthenticationContext context) {
        if (context instanceof SaslAuthenticationContext saslAuthContext) {
            SaslServer saslServer = saslAuthContext.server();

            if (saslServer instanceof OAuthBearerSaslServer oauthSaslServer) {
                // An OAuthBearerSaslServer that reports a different mechanism name is not handled
                // here and drops through to the default builder at the end.
                if (OAuthBearerLoginModule.OAUTHBEARER_MECHANISM.equals(oauthSaslServer.getMechanismName())) {
                    // This is an OAUTHBEARER session
                    // Extract the token negotiated during the SASL handshake
                    BasicOAuthBearerToken bearerToken = (BasicOAuthBearerToken) oauthSaslServer.getNegotiatedProperty("OAUTHBEARER.token");

                    // Build the principal with the 'User' type, carrying the token
                    return new BearerTokenKafkaPrincipal(KafkaPrincipal.USER_TYPE, oauthSaslServer.getAuthorizationID(), bearerToken, true);
                }
            } else if (saslServer instanceof ScramSaslServer scramSaslServer) {
                // SCRAM carries no token, so the principal holds only the User type, the
                // authorization ID reported by the server, and the authenticated flag.
                return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, scramSaslServer.getAuthorizationID(), true);
            } else if (saslServer instanceof PlainSaslServer plainSaslServer) {
                // Same shape as the SCRAM case: User type, the server's authorization ID, and no
                // token.
                return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, plainSaslServer.getAuthorizationID(), true);
            }
        }

        // Fall back to the default principal builder for anything else
        return super.build(context);
    }
}
