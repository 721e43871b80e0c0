// Stand-in for the gateway host's v4 flow: the steps run on the request and on the response.
package io.gravitee.definition.model.v4.flow;

import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Flow {

    private String name;
    private boolean enabled = true;
    private List<Step> request = new ArrayList<>();
    private List<Step> response = new ArrayList<>();
}
