package com.mineza.reactor.nativekafka.virtualcluster.metadata;

import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;

import java.util.OptionalInt;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.protocol.Errors;

/**
 * Resolves a config resource to the backend cluster that owns it and the resource name that
 * cluster should receive.
 *
 * <ul>
 *   <li><b>{@code TOPIC}</b> — the name is both the identity and the wire name; the cluster is the
 *       {@link TopicClusterIndexService} mapping, empty for a topic the gateway has not indexed.</li>
 *   <li><b>{@code BROKER}</b> / <b>{@code BROKER_LOGGER}</b> — the name is a virtual broker id,
 *       translated through the {@link VirtualBrokerIdMapper} to its owning cluster and real broker id.
 *       The cluster-default name {@code ""} targets cluster 0; an unknown or non-numeric id is
 *       rejected with {@code INVALID_REQUEST}.</li>
 *   <li><b>Every other type</b> — cluster 0, name forwarded unchanged.</li>
 * </ul>
 */
public class ConfigResourceResolver {

    private final TopicClusterIndexService topicClusterIndex;
    private final VirtualBrokerIdMapper virtualBrokerIdMapper;

    /**
     * One resource's resolution: the target cluster, the name to send to that cluster, and a
     * pre-rejection for an unusable name. {@code targetCluster} is empty for a {@code TOPIC} the
     * gateway has not indexed yet, and for a rejected name.
     */
    public record Resolution(OptionalInt targetCluster, String sentResourceName, Errors failure) {}

    public ConfigResourceResolver(TopicClusterIndexService topicClusterIndex, VirtualBrokerIdMapper virtualBrokerIdMapper) {
        this.topicClusterIndex = topicClusterIndex;
        this.virtualBrokerIdMapper = virtualBrokerIdMapper;
    }

    public Resolution resolve(byte resourceType, String resourceName) {
        if (resourceType == ConfigResource.Type.TOPIC.id()) {
            // Config resources name topics only by name, so the id index is never consulted here.
            OptionalInt cluster = topicClusterIndex.getClusterIndex(Topic.byName(resourceName));
            return new Resolution(cluster, resourceName, null);
        }
        if (resourceType == ConfigResource.Type.BROKER.id() || resourceType == ConfigResource.Type.BROKER_LOGGER.id()) {
            return resolveBrokerScoped(resourceName);
        }
        // Any other type, such as a client-metrics resource, goes to cluster 0 unchanged.
        return new Resolution(OptionalInt.of(0), resourceName, null);
    }

    /**
     * {@code BROKER}/{@code BROKER_LOGGER} resources name a virtual broker id. The cluster-default
     * name {@code ""} (or {@code null}) targets cluster 0 unchanged; a numeric id handed out by the
     * mapper resolves to its cluster and real broker id; anything else is {@code INVALID_REQUEST}.
     */
    private Resolution resolveBrokerScoped(String name) {
        // The cluster-wide default is forwarded as-is and carries no broker id to translate.
        if (name == null || name.isEmpty()) {
            return new Resolution(OptionalInt.of(0), name, null);
        }
        int virtualBrokerId;
        try {
            // A non-numeric name, such as "broker-1", is rejected below with no target cluster.
            virtualBrokerId = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return new Resolution(OptionalInt.empty(), name, Errors.INVALID_REQUEST);
        }
        // The sent name becomes the backend's own broker id. For example, "20003" goes to cluster
        // 1 as "3". An id below 10000, beyond the configured clusters, or an unallocated hashed id
        // gives INVALID_REQUEST.
        return virtualBrokerIdMapper
            .lookup(virtualBrokerId)
            .map(broker -> new Resolution(OptionalInt.of(broker.clusterIndex()), String.valueOf(broker.realBrokerId()), null))
            .orElseGet(() -> new Resolution(OptionalInt.empty(), name, Errors.INVALID_REQUEST));
    }
}
