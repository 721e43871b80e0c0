// Stand-in for the gateway host's policy plug-in manifest: the policy id, its class and its configuration class.
package io.gravitee.gateway.policy;

import io.gravitee.policy.api.PolicyConfiguration;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public class PolicyManifest {

    private final String id;
    private final Class<?> policy;
    private final Class<? extends PolicyConfiguration> configuration;
}
