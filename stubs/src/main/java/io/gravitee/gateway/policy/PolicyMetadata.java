// Stand-in for the gateway host's policy step metadata: the step's policy id, configuration and condition.
package io.gravitee.gateway.policy;

import io.gravitee.definition.model.ConditionSupplier;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PolicyMetadata implements ConditionSupplier {

    private final String name;
    private final String configuration;
    private final String condition;
}
