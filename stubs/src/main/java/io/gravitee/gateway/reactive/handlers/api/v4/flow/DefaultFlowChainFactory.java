// Stand-in for the gateway host's v4 flow chain factory: per request and phase, the enabled flows the condition filter keeps, narrowed by the best-match selector, run their steps' policies in order.
package io.gravitee.gateway.reactive.handlers.api.v4.flow;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.core.condition.ConditionFilter;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactive.v4.flow.AbstractBestMatchFlowSelector;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DefaultFlowChainFactory implements FlowChainFactory {

    /** Keeps every flow. */
    public static final ConditionFilter<HttpPlainExecutionContext, Flow> ALL_FLOWS = (ctx, flow) -> Maybe.just(flow);

    private final ConditionFilter<HttpPlainExecutionContext, Flow> flowFilter;
    /** Null: every kept flow runs. */
    private final AbstractBestMatchFlowSelector<Flow> flowSelector;

    /** The steps' policies are created once, when the chain is built. */
    @Override
    public FlowChain createFlowChain(List<Flow> flows, PolicyManager policyManager) {
        Map<Flow, List<HttpPolicy>> requestPolicies = new HashMap<>();
        Map<Flow, List<HttpPolicy>> responsePolicies = new HashMap<>();
        List<Flow> enabled = flows.stream().filter(Flow::isEnabled).toList();
        for (Flow flow : enabled) {
            requestPolicies.put(flow, create(flow.getRequest(), ExecutionPhase.REQUEST, policyManager));
            responsePolicies.put(flow, create(flow.getResponse(), ExecutionPhase.RESPONSE, policyManager));
        }
        return (ctx, phase) ->
            Flowable
                .fromIterable(enabled)
                .concatMapMaybe(flow -> flowFilter.filter(ctx, flow))
                .toList()
                .flatMapPublisher(kept ->
                    Flowable.fromIterable(flowSelector == null ? kept : flowSelector.select(kept, ctx.request().pathInfo()).stream().toList())
                )
                .concatMapIterable(flow -> (phase == ExecutionPhase.REQUEST ? requestPolicies : responsePolicies).get(flow))
                .concatMapCompletable(policy -> phase == ExecutionPhase.REQUEST ? policy.onRequest(ctx) : policy.onResponse(ctx));
    }

    private static List<HttpPolicy> create(List<Step> steps, ExecutionPhase phase, PolicyManager policyManager) {
        return steps.stream().map(step -> (HttpPolicy) policyManager.create(phase, step)).toList();
    }
}
