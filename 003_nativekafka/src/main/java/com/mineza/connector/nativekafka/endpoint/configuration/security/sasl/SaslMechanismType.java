package com.mineza.connector.nativekafka.endpoint.configuration.security.sasl;

import com.fasterxml.jackson.annotation.JsonCreator;
import java.util.Arrays;

/**
 * The SASL mechanisms of a backend connection; the value is the mechanism's Kafka name, except for the gateway's
 * own OAUTHBEARER_TOKEN (OAUTHBEARER with a token issued beforehand).
 */
public enum SaslMechanismType {
    NONE("NONE"),
    PLAIN("PLAIN"),
    SCRAM_SHA_256("SCRAM-SHA-256"),
    SCRAM_SHA_512("SCRAM-SHA-512"),
    OAUTHBEARER("OAUTHBEARER"),
    OAUTHBEARER_TOKEN("OAUTHBEARER_TOKEN"),
    AWS_MSK_IAM("AWS_MSK_IAM"),
    DELEGATE_TO_BROKER("DELEGATE_TO_BROKER");

    private final String value;

    SaslMechanismType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Reads the constant's name, or the value. */
    @JsonCreator
    public static SaslMechanismType fromJson(String text) {
        return Arrays.stream(values())
            .filter(type -> type.name().equalsIgnoreCase(text))
            .findFirst()
            .orElseGet(() -> Arrays.stream(values()).filter(type -> type.value.equalsIgnoreCase(text)).findFirst().orElseThrow());
    }
}
