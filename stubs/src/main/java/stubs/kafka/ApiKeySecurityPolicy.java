// Stand-in for the API-key security policy plug-in of native Kafka APIs: the key comes in the SASL callbacks (PLAIN, SCRAM), as user name and password, and must be one the host knows.
package stubs.kafka;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.policy.SecurityToken;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaSecurityPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import java.util.Arrays;
import java.util.Set;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.apache.kafka.common.security.scram.ScramCredentialCallback;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;

public class ApiKeySecurityPolicy implements KafkaSecurityPolicy {

    private static final int SCRAM_ITERATIONS = 4096;

    /** The API keys of the subscriptions the host holds. */
    private final Set<String> keys;

    public ApiKeySecurityPolicy(Set<String> keys) {
        this.keys = keys;
    }

    @Override
    public String id() {
        return "api-key";
    }

    @Override
    public Maybe<SecurityToken> extractSecurityToken(KafkaConnectionContext ctx) {
        String key = key(ctx);
        return key == null ? Maybe.empty() : Maybe.just(new SecurityToken("API_KEY", key));
    }

    /**
     * PLAIN: the password must be the key given as user name. SCRAM: the credential of the key, the key as its password,
     * against which the client's proof is checked.
     */
    @Override
    public Completable authenticate(KafkaConnectionContext ctx) {
        return Completable.fromAction(() -> {
            String key = key(ctx);
            if (!keys.contains(key)) {
                throw new SaslAuthenticationException("Unknown API key");
            }
            for (Callback callback : ctx.callbacks()) {
                if (callback instanceof PlainAuthenticateCallback plain) {
                    plain.authenticated(key.equals(new String(plain.password())));
                } else if (callback instanceof ScramCredentialCallback scram) {
                    scram.scramCredential(
                        new ScramFormatter(ScramMechanism.forMechanismName(ctx.saslMechanism())).generateCredential(key, SCRAM_ITERATIONS)
                    );
                }
            }
        });
    }

    /** The SASL user name of the exchange in progress, or null. */
    private static String key(KafkaConnectionContext ctx) {
        Callback[] callbacks = ctx.callbacks();
        return callbacks == null
            ? null
            : Arrays.stream(callbacks)
                .filter(NameCallback.class::isInstance)
                .map(callback -> ((NameCallback) callback).getDefaultName())
                .findFirst()
                .orElse(null);
    }
}
