// Stand-in for the gateway host's v4 API definition.
package io.gravitee.definition.model.v4;

import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.plan.Plan;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Api {

    private String id;
    private String name;
    private DefinitionVersion definitionVersion = DefinitionVersion.V4;
    private ApiType type;
    private List<Listener> listeners = new ArrayList<>();
    private List<EndpointGroup> endpointGroups = new ArrayList<>();
    private Failover failover;
    private List<Flow> flows = new ArrayList<>();
    private List<Plan> plans = new ArrayList<>();
}
