/*
 * Hands a preconfigured JWT to Kafka's OAUTHBEARER SASL login as its token, rather than fetching a
 * token anywhere. configure stores the token string from the config map, and handle relies on it
 * having run first. Each token callback re-parses that string, fills the callback with the raw
 * token plus its expiry, subject and issue-time claims, and reports parse failures through the
 * callback instead of throwing.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.apache.kafka.common.security.oauthbearer.internals.secured.BasicOAuthBearerToken;

@Slf4j
public class OauthbearerCustomTokenCallbackHandler implements AuthenticateCallbackHandler {

    private String customToken;

    @Override
    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        // A non-String value here fails the cast with ClassCastException.
        customToken = (String) configs.get("gravitee.oauthBearer.customToken");
    }

    @Override
    public void close() {}

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback c : callbacks) {
            // Callbacks of any other type are skipped silently instead of raising
            // UnsupportedCallbackException.
            if (c instanceof OAuthBearerTokenCallback oAuthBearerTokenCallback) {
                try {
                    JWT jwtToken = JWTParser.parse(customToken);
                    Date expirationTime = jwtToken.getJWTClaimsSet().getExpirationTime();
                    Date issueTime = jwtToken.getJWTClaimsSet().getIssueTime();
                    String subject = jwtToken.getJWTClaimsSet().getSubject();
                    // Missing claims get defaults. With no exp, the lifetime is Long.MAX_VALUE, so
                    // the token never expires. With no sub, the principal becomes "unknown". With
                    // no iat, the start time is null. The scope is always empty.
                    oAuthBearerTokenCallback.token(
                        new BasicOAuthBearerToken(
                            customToken,
                            Collections.emptySet(),
                            expirationTime == null ? Long.MAX_VALUE : expirationTime.getTime(),
                            subject == null ? "unknown" : subject,
                            issueTime == null ? null : issueTime.getTime()
                        )
                    );
                } catch (ParseException e) {
                    // Sets error code invalid_token with the parser's message and no error URI, so
                    // authentication fails without handle throwing.
                    oAuthBearerTokenCallback.error("invalid_token", e.getMessage(), null);
                }
            }
        }
    }
}
