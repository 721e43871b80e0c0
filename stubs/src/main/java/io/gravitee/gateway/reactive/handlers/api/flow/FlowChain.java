// Stand-in for the gateway host's flow chain: runs the policies of the enabled flows' steps for a phase.
package io.gravitee.gateway.reactive.handlers.api.flow;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import java.util.ArrayList;
import java.util.List;

public class FlowChain {

    private final List<HttpPolicy> requestPolicies = new ArrayList<>();
    private final List<HttpPolicy> responsePolicies = new ArrayList<>();

    /** The policies are created once, when the chain is built. */
    public FlowChain(List<Flow> flows, PolicyManager policyManager) {
        for (Flow flow : flows) {
            if (flow.isEnabled()) {
                create(flow.getRequest(), ExecutionPhase.REQUEST, policyManager, requestPolicies);
                create(flow.getResponse(), ExecutionPhase.RESPONSE, policyManager, responsePolicies);
            }
        }
    }

    private static void create(List<Step> steps, ExecutionPhase phase, PolicyManager policyManager, List<HttpPolicy> policies) {
        steps.forEach(step -> policies.add((HttpPolicy) policyManager.create(phase, step)));
    }

    public Completable execute(HttpPlainExecutionContext ctx, ExecutionPhase phase) {
        // each policy's phase is built only when the previous one has completed
        return phase == ExecutionPhase.REQUEST
            ? Flowable.fromIterable(requestPolicies).concatMapCompletable(policy -> policy.onRequest(ctx))
            : Flowable.fromIterable(responsePolicies).concatMapCompletable(policy -> policy.onResponse(ctx));
    }
}
