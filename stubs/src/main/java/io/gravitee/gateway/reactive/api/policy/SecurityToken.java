// Stand-in for the gateway host's token a security policy extracts to select a plan.
package io.gravitee.gateway.reactive.api.policy;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SecurityToken {

    private final String tokenType;
    private final String tokenValue;
}
