/*
 * Supplies one fixed AWS access-key and secret pair to the AWS SDK, built once in the constructor
 * and returned unchanged on every resolveCredentials call.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.utils.SdkAutoCloseable;

public class JaasConfigCredentialsProvider
    implements AwsCredentialsProvider, SdkAutoCloseable {

    private final AwsCredentials credentials;

    public JaasConfigCredentialsProvider(String accessKey, String secretKey) {
        this.credentials = AwsBasicCredentials.create(accessKey, secretKey);
    }

    @Override
    public AwsCredentials resolveCredentials() {
        return credentials;
    }

    /**
     * Nothing is held that needs releasing, so closing does nothing.
     */
    @Override
    public void close() { }
}
