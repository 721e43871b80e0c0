// Stand-in for the gateway host's factory of a plan's security policy: the security policy plug-in registered for the plan's security type.
package io.gravitee.gateway.reactive.handlers.api.v4.security.policy;

import io.gravitee.definition.model.v4.plan.AbstractPlan;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class SecurityPolicyFactory {

    private static final Map<String, Function<AbstractPlan, ? extends BasePolicy>> PLUGINS = new ConcurrentHashMap<>();

    private SecurityPolicyFactory() {}

    /** Installs the security policy plug-in of a plan security type ("key-less", "api-key", ...). */
    public static void register(String securityType, Function<AbstractPlan, ? extends BasePolicy> plugin) {
        PLUGINS.put(securityType, plugin);
    }

    /** The plan's security policy, or null when no plug-in serves its security type. */
    public static BasePolicy forPlan(String apiId, AbstractPlan plan, PolicyManager policyManager, ExecutionPhase phase) {
        if (plan.getSecurity() == null) {
            return null;
        }
        var plugin = PLUGINS.get(plan.getSecurity().getType());
        return plugin == null ? null : plugin.apply(plan);
    }
}
