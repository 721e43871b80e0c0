// Stand-in for the gateway host's policy factory manager: picks the factory that accepts a manifest, else the default one.
package io.gravitee.gateway.reactive.policy;

import io.gravitee.gateway.policy.PolicyManifest;
import java.util.Set;

public class PolicyFactoryManager {

    private final Class<? extends PolicyFactory> defaultFactoryClass;
    private final Set<PolicyFactory> factories;

    public PolicyFactoryManager(Class<? extends PolicyFactory> defaultFactoryClass, Set<PolicyFactory> factories) {
        this.defaultFactoryClass = defaultFactoryClass;
        this.factories = factories;
    }

    public PolicyFactory get(PolicyManifest manifest) {
        return factories
            .stream()
            .filter(factory -> factory.accept(manifest))
            .findFirst()
            .orElseGet(() -> factories.stream().filter(defaultFactoryClass::isInstance).findFirst().orElse(null));
    }
}
