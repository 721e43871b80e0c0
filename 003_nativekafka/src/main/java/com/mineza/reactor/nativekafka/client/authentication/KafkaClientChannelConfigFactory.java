package com.mineza.reactor.nativekafka.client.authentication;

import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.oauthbearertoken.OauthbearerTokenSaslMechanism;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;

import software.amazon.msk.auth.iam.IAMLoginModule;

/**
 * Builds the Kafka client SASL settings of a backend connection from the endpoint's mechanism: the JAAS line of its
 * login module and, for the mechanisms the gateway serves itself, the callback handler that supplies the credential.
 */
public final class KafkaClientChannelConfigFactory {

    /** Client setting the OAUTHBEARER token callback handler reads the pre-issued token from. */
    static final String CUSTOM_TOKEN_CONFIG = "gravitee.oauthBearer.customToken";

    private KafkaClientChannelConfigFactory() {}

    /** The settings map is mutable: callers add their own entries to it. */
    public static Map<String, Object> create(SaslMechanism mechanism) {
        final Map<String, Object> config = new HashMap<>();
        final Map<String, String> options = new LinkedHashMap<>();
        switch (mechanism.getType()) {
            case PLAIN -> {
                credentials(options, mechanism);
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(PlainLoginModule.class.getName(), options));
            }
            case SCRAM_SHA_256, SCRAM_SHA_512 -> {
                credentials(options, mechanism);
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(ScramLoginModule.class.getName(), options));
            }
            case OAUTHBEARER -> config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(OAuthBearerLoginModule.class.getName(), options));
            case OAUTHBEARER_TOKEN -> {
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(OAuthBearerLoginModule.class.getName(), options));
                config.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, OauthbearerCustomTokenCallbackHandler.class);
                config.put(CUSTOM_TOKEN_CONFIG, ((OauthbearerTokenSaslMechanism) mechanism).getToken());
            }
            case AWS_MSK_IAM -> {
                if (mechanism.getAwsAccessKeyId() != null && mechanism.getAwsSecretAccessKey() != null) {
                    options.put("awsAccessKeyId", mechanism.getAwsAccessKeyId());
                    options.put("awsSecretAccessKey", mechanism.getAwsSecretAccessKey());
                }
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(IAMLoginModule.class.getName(), options));
                config.put(SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS, AwsIamClientCallbackHandler.class);
            }
            default -> {
                // NONE and DELEGATE_TO_BROKER log in with no configured credential.
            }
        }
        return config;
    }

    private static void credentials(Map<String, String> options, SaslMechanism mechanism) {
        options.put("username", mechanism.getUsername());
        options.put("password", mechanism.getPassword());
    }

    /** E.g. {@code org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";}. */
    private static Password jaasConfig(String loginModule, Map<String, String> options) {
        final StringBuilder builder = new StringBuilder(loginModule).append(" required");
        options.forEach((key, value) ->
            builder.append(' ').append(key).append("=\"").append(value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"')
        );
        return new Password(builder.append(';').toString());
    }
}
