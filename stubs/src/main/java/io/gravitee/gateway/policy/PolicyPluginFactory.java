// Stand-in for the gateway host's policy plug-in factory: instantiates a policy class, with its configuration when it takes one.
package io.gravitee.gateway.policy;

import io.gravitee.policy.api.PolicyConfiguration;

public class PolicyPluginFactory {

    public Object create(Class<?> policyClass, PolicyConfiguration configuration) {
        try {
            for (var constructor : policyClass.getConstructors()) {
                if (constructor.getParameterCount() == 1 && configuration != null && constructor.getParameterTypes()[0].isInstance(configuration)) {
                    return constructor.newInstance(configuration);
                }
            }
            return policyClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create policy " + policyClass.getName(), e);
        }
    }

    public void cleanup(PolicyManifest manifest) {}
}
