// Stand-in for the gateway host's v4 plan (the fields every API type shares).
package io.gravitee.definition.model.v4.plan;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractPlan {

    private String id;
    private String name;
    private PlanSecurity security;
    private String selectionRule;
}
