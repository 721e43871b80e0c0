package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Discovers which cluster holds each topic from a list, by sending a {@code Metadata} request
 * to every cluster. A topic with no holder is absent from the result; a name held by several
 * clusters resolves to the lowest cluster index.
 */
class TopicLocator {

    private static final Logger log = NodeLoggerFactory.getLogger(TopicLocator.class);

    private final MetadataCacheService metadataCacheService;
    private final int clusterCount;

    TopicLocator(MetadataCacheService metadataCacheService, int clusterCount) {
        this.metadataCacheService = metadataCacheService;
        this.clusterCount = clusterCount;
    }

    /** topic → cluster that holds it (absent when no cluster holds it). */
    Single<Map<String, Integer>> locate(KafkaExecutionContextInternal execCtx, List<String> names, ClusterRequestSender sender) {
        List<Single<Set<String>>> calls = new ArrayList<>(clusterCount);
        // Every cluster is asked about the full name list, and all clusters are asked in parallel.
        for (int i = 0; i < clusterCount; i++) {
            calls.add(ask(execCtx, i, names, sender));
        }
        return Single.zip(
            calls,
            answers -> {
                var holders = new LinkedHashMap<String, Integer>();
                // Answers are in cluster index order, so putIfAbsent keeps the lowest holder. For
                // example, a topic held by clusters 1 and 3 maps to 1.
                for (int i = 0; i < answers.length; i++) {
                    @SuppressWarnings("unchecked")
                    var held = (Set<String>) answers[i];
                    for (String name : held) {
                        holders.putIfAbsent(name, i);
                    }
                }
                return holders;
            }
        );
    }

    private Single<Set<String>> ask(KafkaExecutionContextInternal execCtx, int cluster, List<String> names, ClusterRequestSender sender) {
        return metadataCacheService
            .metadataVersion(cluster)
            .flatMap(version -> {
                KafkaFrame request = RouterFrames.buildGatewayRequestFrame(
                    ApiKeys.METADATA,
                    version,
                    new MetadataRequest.Builder(names, false).build(version.shortValue()).data()
                );
                RequestHeader header = request.requestHeader();
                return sender.send(cluster, request).map(response -> held((MetadataResponse) response.responseBody(header)));
            })
            .timeout(VirtualClusterTimeouts.BACKEND_FORWARD.toMillis(), TimeUnit.MILLISECONDS)
            .onErrorReturn(err -> {
                // A failing cluster counts as holding none of the topics.
                execCtx
                    .withLogger(log)
                    .debug("Metadata of {} topics to cluster {} errored: {}", names.size(), cluster, err.toString());
                // An empty set keeps the zip from failing. The topic then maps to another holder,
                // or is absent.
                return Set.of();
            });
    }

    /**
     * The topics this cluster actually holds. Only NONE and LEADER_NOT_AVAILABLE prove presence:
     * an UNKNOWN_TOPIC_OR_PARTITION entry echoes the asked name and would manufacture a holder
     * out of every cluster that was asked.
     */
    private static Set<String> held(MetadataResponse response) {
        Set<String> held = new HashSet<>();
        response
            .data()
            .topics()
            .forEach(topic -> {
                Errors error = Errors.forCode(topic.errorCode());
                // LEADER_NOT_AVAILABLE still proves the topic exists on this cluster, just without
                // a current leader.
                if (error == Errors.NONE || error == Errors.LEADER_NOT_AVAILABLE) {
                    held.add(topic.name());
                }
            });
        return held;
    }
}
