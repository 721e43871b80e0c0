// Stand-in for the gateway host's deployed cluster.
package io.gravitee.definition.model.cluster;

public interface ReactableCluster {
    String getCrossId();
}
