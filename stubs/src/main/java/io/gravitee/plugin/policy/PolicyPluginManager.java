// Stand-in for the gateway host's policy plug-in manager: the manifest of each installed policy plug-in.
package io.gravitee.plugin.policy;

import io.gravitee.gateway.policy.PolicyManifest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyPluginManager {

    private final Map<String, PolicyManifest> manifests = new ConcurrentHashMap<>();

    public void register(PolicyManifest manifest) {
        manifests.put(manifest.id(), manifest);
    }

    public PolicyManifest get(String policyId) {
        return manifests.get(policyId);
    }

    public java.util.Collection<PolicyManifest> findAll() {
        return manifests.values();
    }
}
