// Stand-in for the gateway host's policy manager: creates the policies of an API's flow steps.
package io.gravitee.gateway.reactive.policy;

import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;

public interface PolicyManager {
    /** The policy of a flow step, created through the factory that accepts its plug-in. */
    BasePolicy create(ExecutionPhase phase, Step step);
}
