/*
 * Builds one connection context for an API with an empty plan list and hands it, with a
 * KafkaSecurityChain over the same definition, to KafkaSecurityCallbackHandler through its configs
 * map. The handler is configured once per mechanism: PLAIN and both SCRAM variants must throw with
 * a KafkaSecurityException as cause, while OAUTHBEARER must return normally and mark its validator
 * callback as denied.
 */
package com.mineza.reactor.nativekafka.server.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.reactor.nativekafka.context.DefaultKafkaConnectionContext;
import com.mineza.reactor.nativekafka.context.topicidentity.DefaultTopicIdentityRegistry;
import com.mineza.reactor.nativekafka.reporter.NoopKafkaReporterService;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.node.api.configuration.Configuration;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallback;
import org.junit.jupiter.api.Test;

/** When no plan of the API takes the client's SASL credentials, each mechanism refuses them its own way. */
class KafkaSecurityCallbackHandlerTest {

    @Test
    void no_plan_for_the_credentials_fails_plain_and_scram_and_denies_an_oauthbearer_token() throws Exception {
        NativeApi definition = new NativeApi();
        definition.setId("payments-id");
        // With no plans at all, no credentials can match a plan.
        definition.setPlans(List.of());
        Configuration defaults = new Configuration() {
            @Override
            public <T> T getProperty(String key, Class<T> type, T defaultValue) {
                // Every property reads as its default.
                return defaultValue;
            }
        };
        var ctx = new DefaultKafkaConnectionContext(
            null, null, new DefaultTopicIdentityRegistry(), new NoopKafkaReporterService(),
            new io.gravitee.gateway.reactive.handlers.api.v4.NativeApi(definition), null, defaults
        );
        // The handler finds the security chain and the connection context under these two keys.
        Map<String, Object> configs = Map.of("gravitee.kafkaSecurityChain", new KafkaSecurityChain(definition, null), "gravitee.kafkaConnectionContext", ctx);

        for (String mechanism : List.of("PLAIN", "SCRAM-SHA-256", "SCRAM-SHA-512")) {
            var handler = new KafkaSecurityCallbackHandler();
            // A new handler per mechanism, so no state carries over between mechanisms.
            handler.configure(configs, mechanism, List.of());
            // The thrown exception carries KafkaSecurityException as its cause rather than being
            // one; as labels a failure with the mechanism.
            assertThatThrownBy(() -> handler.handle(new Callback[] { new NameCallback("username", "some-key") }))
                .as(mechanism)
                .hasCauseInstanceOf(KafkaSecurityException.class);
        }

        var handler = new KafkaSecurityCallbackHandler();
        handler.configure(configs, "OAUTHBEARER", List.of());
        var validatorCallback = new OAuthBearerValidatorCallback("some-token");
        // No throw here: the refusal is written into the callback instead, with no token and error
        // status access_denied.
        handler.handle(new Callback[] { validatorCallback });
        assertThat(validatorCallback.token()).isNull();
        assertThat(validatorCallback.errorStatus()).isEqualTo("access_denied");
    }
}
