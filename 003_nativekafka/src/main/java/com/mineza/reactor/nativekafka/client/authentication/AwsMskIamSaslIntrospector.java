/*
 * Tracks an MSK IAM SASL exchange. handleRequest reads the client's JSON payload and stores the
 * part of x-amz-credential before the first slash as the authorization id. handleResponse marks
 * the exchange authenticated.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;

@Getter
public class AwsMskIamSaslIntrospector implements SaslIntrospector {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private boolean authenticated = false;

    private String authorizationId = null;

    @Override
    public boolean handleRequest(byte[] authBytes) {
        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(authBytes);
            // A missing field makes get return null; the resulting exception is caught and wrapped
            // below.
            String credential = jsonNode.get("x-amz-credential").asText();
            // For "abc/x/y" the id is "abc"; a value without a slash is kept whole.
            this.authorizationId = credential.split("/")[0];

            return true;
        } catch (Exception e) {
            throw new SaslAuthenticationException("Failed to parse AWS credentials", e);
        }
    }

    @Override
    public void handleResponse(SaslAuthenticateResponse response) {
        // The response content is not inspected: any response counts as success.
        this.authenticated = true;
    }
}
