// Stand-in for the gateway host's registry of health probes.
package io.gravitee.node.api.healthcheck;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProbeManager {

    private final List<Probe> probes = new CopyOnWriteArrayList<>();

    public void register(Probe probe) {
        probes.add(probe);
    }

    public List<Probe> getProbes() {
        return probes;
    }
}
