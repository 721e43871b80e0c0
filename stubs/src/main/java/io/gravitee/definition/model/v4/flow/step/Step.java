// Stand-in for the gateway host's flow step: a policy, its JSON configuration and its condition.
package io.gravitee.definition.model.v4.flow.step;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Step {

    private String name;
    private String policy;
    private String configuration;
    private String condition;
}
