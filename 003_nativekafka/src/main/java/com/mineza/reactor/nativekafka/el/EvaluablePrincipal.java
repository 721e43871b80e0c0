/*
 * Wraps a Kafka principal for expression language, giving its name and, for bearer-token
 * principals, the token.
 */
package com.mineza.reactor.nativekafka.el;

import com.mineza.reactor.nativekafka.server.security.BearerTokenKafkaPrincipal;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class EvaluablePrincipal {
    private final KafkaPrincipal principal;

    public EvaluablePrincipal(KafkaPrincipal principal) {
        this.principal = principal;
    }

    /**
     * Any principal other than a BearerTokenKafkaPrincipal, including null, gives a null token.
     */
    public String getToken() {
       if (principal != null && (principal instanceof BearerTokenKafkaPrincipal bearerTokenKafkaPrincipal)) {
            return bearerTokenKafkaPrincipal.getBearerToken().value();
        }
        return null;
    }

    public String getName() {
        if (principal != null) {
            return principal.getName();
        }
        return null;
    }
}
