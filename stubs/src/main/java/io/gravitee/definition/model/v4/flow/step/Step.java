// Stand-in for the gateway host's flow step: one policy with its JSON configuration and conditions.
package io.gravitee.definition.model.v4.flow.step;

import io.gravitee.definition.model.ConditionSupplier;
import io.gravitee.definition.model.MessageConditionSupplier;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Step implements ConditionSupplier, MessageConditionSupplier {

    private String name;
    private String description;
    private boolean enabled = true;
    private String policy;
    private String configuration;
    private String condition;
    private String messageCondition;
}
