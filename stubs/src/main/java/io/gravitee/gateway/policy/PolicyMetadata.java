// Stand-in for the gateway host's policy step metadata: the step's policy id, configuration and condition.
package io.gravitee.gateway.policy;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.definition.model.MessageConditionSupplier;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class PolicyMetadata implements ConditionSupplier, MessageConditionSupplier {

    private final String name;
    private final String configuration;
    private final String condition;

    /** The condition each message must meet, for the message phases of native APIs. */
    @Setter
    private String messageCondition;
}
