// Stand-in for the gateway host's v4 API plan.
package io.gravitee.definition.model.v4.plan;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Plan {

    private PlanSecurity security;
}
