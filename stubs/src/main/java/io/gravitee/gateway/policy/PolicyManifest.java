// Stand-in for the gateway host's policy plug-in manifest.
package io.gravitee.gateway.policy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public class PolicyManifest {

    private final String id;
    private final Class<?> policy;
}
