package com.mineza.connector.nativekafka.endpoint.configuration.security.sasl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.oauthbearertoken.OauthbearerTokenSaslMechanism;
import lombok.Getter;
import lombok.Setter;

/**
 * A SASL mechanism of a backend connection with its credentials: a user and password for PLAIN and SCRAM, optional
 * static AWS keys for AWS_MSK_IAM.
 */
@Getter
@Setter
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    visible = true,
    defaultImpl = SaslMechanism.class
)
@JsonSubTypes({ @JsonSubTypes.Type(value = OauthbearerTokenSaslMechanism.class, name = "OAUTHBEARER_TOKEN") })
public class SaslMechanism {

    private SaslMechanismType type = SaslMechanismType.NONE;
    private String username;
    private String password;
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
}
