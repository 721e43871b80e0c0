/*
 * Turns an API's plans into the configuration map used to build the Kafka SASL server channel.
 * OAuth2 and JWT plans enable OAUTHBEARER, and API-key plans enable the mechanisms listed in the
 * node configuration. Each enabled mechanism gets this project's callback handler and a JAAS entry
 * for its login module. The map also holds the principal builder and the re-authentication limit,
 * plus the security chain and connection context under custom keys so they travel with the channel
 * configuration.
 */
package com.mineza.reactor.nativekafka.server.authentication;

import com.google.common.annotations.VisibleForTesting;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.server.security.BearerTokenLoginModule;
import com.mineza.reactor.nativekafka.server.security.GraviteeKafkaPrincipalBuilder;
import com.mineza.reactor.nativekafka.server.security.KafkaSecurityCallbackHandler;
import com.mineza.reactor.nativekafka.server.security.KafkaSecurityChain;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.node.api.configuration.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

import org.apache.kafka.common.config.internals.BrokerSecurityConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;

public class KafkaServerChannelConfigFactory {

    /**
     * Custom keys, not Kafka settings, under which create stores the per-connection security chain
     * and context.
     */
    public static final String KAFKA_CHANNEL_CONFIG_GRAVITEE_KAFKA_SECURITY_CHAIN = "gravitee.kafkaSecurityChain";
    public static final String KAFKA_CHANNEL_CONFIG_GRAVITEE_KAFKA_CONNECTION_CONTEXT = "gravitee.kafkaConnectionContext";

    /**
     * Mechanism names for API-key plans; a name that matches no KafkaSecurityMechanism is skipped
     * without error.
     */
    @VisibleForTesting
    final List<String> allowedSaslMechanismsForApiKeyPlans;

    /**
     * Each mechanism derives its config keys from its lowercased SASL name; for example,
     * SCRAM-SHA-256 gives "scram-sha-256.sasl.server.callback.handler.class" and
     * "scram-sha-256.sasl.jaas.config".
     */
    private enum KafkaSecurityMechanism {
        OAUTHBEARER("OAUTHBEARER", BearerTokenLoginModule.class),
        PLAIN("PLAIN", PlainLoginModule.class),
        SCRAM_SHA_256(ScramMechanism.SCRAM_SHA_256.mechanismName(), ScramLoginModule.class),
        SCRAM_SHA_512(ScramMechanism.SCRAM_SHA_512.mechanismName(), ScramLoginModule.class);

        private final String saslMechanism;
        private final String handlerClassKey;
        private final Class<? extends CallbackHandler> handlerClass;
        private final String jaasConfigKey;
        private final Password jaasPassword;

        /**
         * Every mechanism uses KafkaSecurityCallbackHandler. The JAAS entry has no options, so for
         * PLAIN it reads "org.apache.kafka.common.security.plain.PlainLoginModule required;", and
         * wrapping it in Password hides it when the config is printed.
         */
        KafkaSecurityMechanism(String saslMechanism, Class<? extends LoginModule> loginModuleClass) {
            this.saslMechanism = saslMechanism;
            this.handlerClassKey = saslMechanism.toLowerCase() + ".sasl.server.callback.handler.class";
            this.handlerClass = KafkaSecurityCallbackHandler.class;
            this.jaasConfigKey = saslMechanism.toLowerCase() + ".sasl.jaas.config";
            this.jaasPassword = new Password(buildJaasConfig(loginModuleClass, Map.of()));
        }

        /**
         * Exact, case-sensitive match; for example, "scram-sha-256" returns null.
         */
        public static KafkaSecurityMechanism fromSaslMechanism(String saslMechanism) {
            return Arrays.stream(KafkaSecurityMechanism.values())
                .filter(kafkaSecurityMechanism -> kafkaSecurityMechanism.saslMechanism.equals(saslMechanism))
                .findFirst()
                .orElse(null);
        }
    }

    /** The longest a SASL session lasts before the client must authenticate again; 0 for no limit but its credentials'. */
    private final Long connectionsMaxReauthMs;

    /**
     * Defaults are 0 for the re-authentication limit and PLAIN plus both SCRAM variants for
     * API-key plans; OAUTHBEARER is not in that default list.
     */
    public KafkaServerChannelConfigFactory(Configuration configuration) {
        connectionsMaxReauthMs = configuration.getProperty("kafka.connections.max.reauth.ms", Long.class, 0L);
        allowedSaslMechanismsForApiKeyPlans = configuration.getProperty(
            "kafka.api-key.securityMechanisms",
            List.class,
            List.of(
                KafkaSecurityMechanism.PLAIN.saslMechanism,
                KafkaSecurityMechanism.SCRAM_SHA_256.saslMechanism,
                KafkaSecurityMechanism.SCRAM_SHA_512.saslMechanism
            )
        );
    }

    /**
     * Plans of other security types add nothing. Each matching plan adds its mechanisms again, so
     * repeated plan types repeat names in the list while map entries are overwritten. With the
     * default list, plans [jwt, api-key] enable OAUTHBEARER, PLAIN, SCRAM-SHA-256 and
     * SCRAM-SHA-512, in that order.
     */
    public Map<String, Object> create(
        NativeApi nativeApi,
        KafkaSecurityChain kafkaSecurityChain,
        KafkaConnectionContextInternal kafkaConnectionContext
    ) {
        final var config = new HashMap<String, Object>();
        final List<String> saslMechanisms = new ArrayList<>();

        for (final NativePlan plan : nativeApi.getPlans()) {
            if (plan.getSecurity().getType().equals("oauth2") || plan.getSecurity().getType().equals("jwt")) {
                configureSecurityType(config, saslMechanisms, KafkaSecurityMechanism.OAUTHBEARER);
            } else if (plan.getSecurity().getType().equals("api-key")) {
                allowedSaslMechanismsForApiKeyPlans.forEach(
                    securityMechanism ->
                        configureSecurityType(config, saslMechanisms, KafkaSecurityMechanism.fromSaslMechanism(securityMechanism))
                );
            }
        }

        // Passed as a Class, not a name, so the library does not have to look it up by name.
        config.put("principal.builder.class", GraviteeKafkaPrincipalBuilder.class);
        config.put(BrokerSecurityConfigs.CONNECTIONS_MAX_REAUTH_MS_CONFIG, connectionsMaxReauthMs);
        // Can be empty when no plan enables a mechanism.
        config.put("sasl.enabled.mechanisms", saslMechanisms);

        config.put(KAFKA_CHANNEL_CONFIG_GRAVITEE_KAFKA_SECURITY_CHAIN, kafkaSecurityChain);
        config.put(KAFKA_CHANNEL_CONFIG_GRAVITEE_KAFKA_CONNECTION_CONTEXT, kafkaConnectionContext);

        return config;
    }

    private void configureSecurityType(
        Map<String, Object> config,
        List<String> saslMechanisms,
        KafkaSecurityMechanism securityType
    ) {
        // Null comes from an unrecognised name in allowedSaslMechanismsForApiKeyPlans.
        if (securityType != null) {
            config.put(securityType.handlerClassKey, securityType.handlerClass);
            config.put(securityType.jaasConfigKey, securityType.jaasPassword);
            saslMechanisms.add(securityType.saslMechanism);
        }
    }

    /**
     * Produces "<class> required" followed by key="value" pairs and a final semicolon; values are
     * inserted without escaping. Every current caller passes an empty map.
     */
    private static String buildJaasConfig(Class<? extends LoginModule> loginModule, Map<String, String> properties) {
        final var builder = new StringBuilder(loginModule.getName()).append(" required");
        properties.forEach((key, value) -> builder.append(' ').append(key).append("=\"").append(value).append("\""));
        return builder.append(';').toString();
    }
}
