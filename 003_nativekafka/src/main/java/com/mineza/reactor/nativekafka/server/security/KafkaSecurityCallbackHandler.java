/*
 * Kafka SASL callback handler that authenticates a connection by running the security plan chain
 * against a connection context. configure must run first, because it takes the chain and the
 * context from the configs map and records the mechanism name. handle then stores the callbacks
 * and mechanism on that context and blocks until the chain finishes. A failure whose key marks an
 * unresolvable plan becomes the rejection that the session's mechanism expects.
 */
package com.mineza.reactor.nativekafka.server.security;

import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;

@Slf4j
public class KafkaSecurityCallbackHandler implements AuthenticateCallbackHandler {

    /**
     * Failure key checked in handle; only this key triggers the mechanism-specific rejection
     * below.
     */
    static final String PLAN_UNRESOLVABLE = "GATEWAY_PLAN_UNRESOLVABLE";
    KafkaSecurityChain kafkaSecurityChain;
    KafkaConnectionContextInternal ctx;
    String saslMechanism;

    @Override
    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        this.kafkaSecurityChain = (KafkaSecurityChain) configs.get("gravitee.kafkaSecurityChain");
        this.ctx = (KafkaConnectionContextInternal) configs.get("gravitee.kafkaConnectionContext");
        this.saslMechanism = saslMechanism;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // The context is the object the chain receives, so it has to hold the current callbacks
        // and mechanism before execute is called.
        ctx.callbacks(callbacks);
        ctx.saslMechanism(saslMechanism);

        boolean success = false;

        try {
            // blockingAwait returns false if the chain has not completed within 20 seconds. It
            // rethrows a chain error and wraps a checked exception such as KafkaSecurityException
            // in a RuntimeException, which is why the cause is inspected below.
            success = kafkaSecurityChain.execute(ctx).blockingAwait(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (e.getCause() instanceof KafkaSecurityException kafkaSecurityException &&
                    kafkaSecurityException.executionFailure.key().equals(PLAN_UNRESOLVABLE)) {
                SaslMechanismType saslMechanismType = SaslMechanismType.fromJson(saslMechanism);
                switch (saslMechanismType) {
                    case PLAIN:
                    case SCRAM_SHA_256:
                    case SCRAM_SHA_512:
                        // these mechanisms fail the authentication by throwing
                        throw e;
                    case OAUTHBEARER:
                        // Only a validator callback in the first slot is handled. Setting the
                        // error marks the token as invalid instead of throwing, so the login fails
                        // through the OAUTHBEARER error path.
                        if (callbacks.length > 0 && callbacks[0] instanceof OAuthBearerValidatorCallback oAuthBearerValidatorCallback) {
                            // reject the token with an access_denied error
                            oAuthBearerValidatorCallback.error("access_denied", null, null);
                        }
                        break;
                    default:
                    // do nothing

                }
            }
        } finally {
            // success stays false on a timeout or on any exception, so each of those cases logs
            // the warning. This includes the rethrown case, because finally runs before the
            // exception leaves the method.
            if (!success) {
                ApiLog.warn(ctx, log, "Unable to execute the security chain");
            }
        }
    }

    @Override
    public void close() throws KafkaException {
        // do nothing
    }
}
