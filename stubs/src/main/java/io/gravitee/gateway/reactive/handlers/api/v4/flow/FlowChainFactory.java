// Stand-in for the gateway host's v4 flow chain factory: builds the chain that runs an API's flows.
package io.gravitee.gateway.reactive.handlers.api.v4.flow;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import java.util.List;

public interface FlowChainFactory {
    FlowChain createFlowChain(List<Flow> flows, PolicyManager policyManager);
}
