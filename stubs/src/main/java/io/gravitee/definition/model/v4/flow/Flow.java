// Stand-in for the gateway host's v4 API flow: the steps run on the request and on the response, and the selectors that say which requests it runs for.
package io.gravitee.definition.model.v4.flow;

import io.gravitee.definition.model.v4.flow.selector.Selector;
import io.gravitee.definition.model.v4.flow.selector.SelectorType;
import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Flow {

    private String name;
    private boolean enabled = true;
    private List<Selector> selectors = new ArrayList<>();
    private List<Step> request = new ArrayList<>();
    private List<Step> response = new ArrayList<>();

    public Optional<Selector> selectorByType(SelectorType type) {
        return selectors.stream().filter(selector -> selector.getType() == type).findFirst();
    }
}
