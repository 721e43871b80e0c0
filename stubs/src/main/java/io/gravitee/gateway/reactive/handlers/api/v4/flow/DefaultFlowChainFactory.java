// Stand-in for the gateway host's v4 flow chain factory: the API's flows are kept by a condition filter and chosen by a best-match selector.
package io.gravitee.gateway.reactive.handlers.api.v4.flow;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.core.condition.ConditionFilter;
import io.gravitee.gateway.reactive.v4.flow.AbstractBestMatchFlowSelector;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DefaultFlowChainFactory implements FlowChainFactory {

    private final ConditionFilter<HttpPlainExecutionContext, Flow> flowFilter;
    private final AbstractBestMatchFlowSelector<Flow> flowSelector;
}
