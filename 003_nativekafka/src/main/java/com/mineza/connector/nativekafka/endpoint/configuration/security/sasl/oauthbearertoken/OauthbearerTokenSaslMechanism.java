/*
 * Carries the pre-issued OAUTHBEARER token and optional SASL extensions; the parent's Jackson
 * annotations pick this subclass when type is OAUTHBEARER_TOKEN.
 */
package com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.oauthbearertoken;

import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

/**
 * OAUTHBEARER with a token issued beforehand, and optional static SASL extensions.
 */
@Getter
@Setter
public class OauthbearerTokenSaslMechanism extends SaslMechanism {

    private String token;
    private Map<String, String> saslExtensions;

    /**
     * Sets the type at construction, so an instance built in code never keeps the parent's NONE
     * default.
     */
    public OauthbearerTokenSaslMechanism() {
        setType(SaslMechanismType.OAUTHBEARER_TOKEN);
    }
}
