// Stand-in for the gateway host's security of a v4 plan: its type (keyless, api-key, jwt, oauth2, ...).
package io.gravitee.definition.model.v4.plan;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlanSecurity {

    private String type;
}
