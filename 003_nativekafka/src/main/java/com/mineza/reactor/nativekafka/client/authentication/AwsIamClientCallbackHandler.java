/*
 * Lets MSK IAM Kafka clients take static credentials from the options of the IAM login module's
 * JAAS entry, and otherwise keeps the parent handler's credential lookup. configure must run
 * before handleCallback, because configure is what sets the provider that handleCallback checks.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import lombok.NonNull;

import software.amazon.msk.auth.iam.IAMClientCallbackHandler;
import software.amazon.msk.auth.iam.IAMLoginModule;
import software.amazon.msk.auth.iam.internals.AWSCredentialsCallback;

/**
 * Kafka client callback handler for AWS MSK IAM authentication supporting JAAS config credentials.
 */
public final class AwsIamClientCallbackHandler extends IAMClientCallbackHandler {

    private static final String ACCESS_KEY_OPTION = "awsAccessKeyId";
    private static final String SECRET_KEY_OPTION = "awsSecretAccessKey";
    /**
     * Compared with each JAAS entry's login module name to find the IAM module's options.
     */
    private static final String LOGIN_MODULE_NAME = IAMLoginModule.class.getCanonicalName();

    private JaasConfigCredentialsProvider jaasConfigCredentialsProvider;

    /**
     * Configures the handler and extracts credentials if they are provided in the JAAS config.
     */
    @Override
    public void configure(Map<String, ?> configs, @NonNull String saslMechanism, @NonNull List<AppConfigurationEntry> jaasConfigEntries) {
        super.configure(configs, saslMechanism, jaasConfigEntries);

        // Only the first matching entry is read; any later IAM entries are ignored.
        jaasConfigEntries.stream()
            .filter(entry -> LOGIN_MODULE_NAME.equals(entry.getLoginModuleName()))
            .map(AppConfigurationEntry::getOptions)
            .findFirst()
            .ifPresent(appConfigs -> {
                final String accessKey = (String) appConfigs.get(ACCESS_KEY_OPTION);
                final String secretKey = (String) appConfigs.get(SECRET_KEY_OPTION);
                // Both options are required: if only one is set, the provider stays null and the
                // parent's lookup is used.
                if (accessKey != null && secretKey != null) {
                    jaasConfigCredentialsProvider = new JaasConfigCredentialsProvider(accessKey, secretKey);
                }
            });
    }

    @Override
    protected void handleCallback(AWSCredentialsCallback callback) throws IOException {
        // The provider is null whenever configure found no complete key pair.
        if (jaasConfigCredentialsProvider != null) {
            callback.setAwsCredentials(jaasConfigCredentialsProvider.resolveCredentials());
        } else {
            super.handleCallback(callback);
        }
    }

}
