// Stand-in for the gateway host's plan security: its type ("key-less", "api-key", "oauth2", "jwt", ...) and configuration.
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
    private String configuration;

    @Override
    public String toString() {
        return type;
    }
}
