// Stand-in for the OAuth2 and JWT security policy plug-ins of native Kafka APIs: the OAUTHBEARER token must be a JWT signed with the plan's HMAC secret ({"secret": "..."}) and not expired.
package stubs.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import io.gravitee.definition.model.v4.plan.AbstractPlan;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaSecurityPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import javax.security.auth.callback.Callback;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerExtensionsValidatorCallback;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;
import org.apache.kafka.common.security.oauthbearer.internals.secured.BasicOAuthBearerToken;

/**
 * For OAuth2 and JWT plans alike, this stub only checks an HMAC signature made with the plan's
 * secret. The real OAuth2 policy has its OAuth2 resource introspect the token, and the real JWT
 * policy can also verify RSA signatures and resolve keys from sources such as a JWKS URL.
 */
public class JwtSecurityPolicy implements KafkaSecurityPolicy {

    private final String type;
    private final String secret;

    public JwtSecurityPolicy(AbstractPlan plan) {
        this.type = plan.getSecurity().getType();
        try {
            this.secret = new ObjectMapper().readTree(plan.getSecurity().getConfiguration()).path("secret").asText();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid configuration of plan " + plan.getId(), e);
        }
    }

    @Override
    public String id() {
        return type;
    }

    @Override
    public Maybe<SecurityToken> extractSecurityToken(KafkaConnectionContext ctx) {
        return Maybe.fromOptional(
            Arrays.stream(ctx.callbacks() == null ? new Callback[0] : ctx.callbacks())
                .map(callback -> switch (callback) {
                    case OAuthBearerValidatorCallback validator -> validator.tokenValue();
                    case OAuthBearerExtensionsValidatorCallback extensions -> extensions.token().value();
                    default -> null;
                })
                .filter(Objects::nonNull)
                .findFirst()
                .map(token -> new SecurityToken("TOKEN", token))
        );
    }

    /** The token of a valid JWT is handed to the SASL server; the client's extensions, once its token passed, are all accepted. */
    @Override
    public Completable authenticate(KafkaConnectionContext ctx) {
        return Completable.fromAction(() -> {
            for (Callback callback : ctx.callbacks()) {
                if (callback instanceof OAuthBearerValidatorCallback validator) {
                    JWTClaimsSet claims = validClaims(validator.tokenValue());
                    if (claims == null) {
                        validator.error("invalid_token", null, null);
                        throw new SaslAuthenticationException("Invalid or expired token");
                    }
                    validator.token(
                        new BasicOAuthBearerToken(
                            validator.tokenValue(),
                            Set.of(),
                            claims.getExpirationTime().getTime(),
                            claims.getSubject(),
                            claims.getIssueTime() == null ? null : claims.getIssueTime().getTime()
                        )
                    );
                } else if (callback instanceof OAuthBearerExtensionsValidatorCallback extensions) {
                    extensions.inputExtensions().map().keySet().forEach(extensions::valid);
                }
            }
        });
    }

    /** The claims of a JWT signed with the secret whose expiry is to come, else null. */
    private JWTClaimsSet validClaims(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            boolean live = claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date());
            return jwt.verify(new MACVerifier(secret)) && live ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }
}
