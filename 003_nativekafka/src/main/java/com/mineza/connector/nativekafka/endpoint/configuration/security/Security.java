package com.mineza.connector.nativekafka.endpoint.configuration.security;

import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import io.gravitee.definition.model.v4.ssl.SslOptions;
import lombok.Getter;
import lombok.Setter;

/**
 * How the gateway secures its connections to the backend brokers: the protocol, its TLS options and its SASL mechanism.
 */
@Getter
@Setter
public class Security {

    private SecurityProtocol protocol = SecurityProtocol.PLAINTEXT;
    private SslOptions ssl;
    private Sasl sasl;

    /** True when the client's own SASL exchange is relayed to the broker instead of a configured login. */
    public boolean isDelegateToBroker() {
        return sasl != null && sasl.getMechanism() != null && sasl.getMechanism().getType() == SaslMechanismType.DELEGATE_TO_BROKER;
    }

    @Getter
    @Setter
    public static class Sasl {

        private SaslMechanism mechanism;
    }
}
