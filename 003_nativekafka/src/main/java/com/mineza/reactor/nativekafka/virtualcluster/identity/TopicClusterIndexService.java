package com.mineza.reactor.nativekafka.virtualcluster.identity;

import com.mineza.reactor.nativekafka.utils.Topic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.Uuid;

/**
 * Keeps topic-to-cluster mappings in two concurrent maps, one keyed by topic id and one by name.
 */
public class TopicClusterIndexService {
    private final Map<Uuid, Integer> idIndex = new ConcurrentHashMap<>();
    private final Map<String, Integer> nameIndex = new ConcurrentHashMap<>();

    public synchronized OptionalInt getClusterIndex(Topic topic) {
        // The id is tried first and the name is the fallback. The result is empty only when
        // neither is indexed.
        if (topic.hasId()) {
            Integer ci = idIndex.get(topic.id());
            if (ci != null) {
                return OptionalInt.of(ci);
            }
        }
        if (topic.hasName()) {
            Integer ci = nameIndex.get(topic.name());
            if (ci != null) {
                return OptionalInt.of(ci);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Records {@code topic} → {@code clusterIndex} against whichever of its identities (id / name) are
     * known. Insertion is {@code putIfAbsent}: the first registration for an id or name wins and an
     * existing mapping is never displaced. Returns {@code true} when a <em>fresh</em> id and/or name
     * mapping was added — i.e. the index gained information.
     */
    public synchronized boolean put(Topic topic, int clusterIndex) {
        boolean changed = false;
        if (topic.hasId()) {
            // The non-short-circuit |= means the name below is still recorded when the id was new.
            changed |= idIndex.putIfAbsent(topic.id(), clusterIndex) == null;
        }
        if (topic.hasName()) {
            changed |= nameIndex.putIfAbsent(topic.name(), clusterIndex) == null;
        }
        return changed;
    }

    /** Drops a topic so a later lookup no longer resolves it. */
    public synchronized void remove(Topic topic) {
        if (topic.hasId()) {
            idIndex.remove(topic.id());
        }
        if (topic.hasName()) {
            nameIndex.remove(topic.name());
        }
    }

    /**
     * Rebuilds the whole index from a freshly merged topic -> cluster map,
     * dropping entries for topics that are no longer present. The id index maps
     * id -> cluster and the name index maps name -> cluster.
     * <p>
     * A name held by more than one cluster resolves to the first cluster that
     * claimed it in the iteration order of {@code entries}.
     */
    public synchronized void replaceAll(Map<Topic, Integer> entries) {
        // Both maps are built aside and then swapped in. For ids, put means a duplicate id takes
        // the last cluster seen. For names, putIfAbsent keeps the first.
        Map<Uuid, Integer> newIds = new HashMap<>();
        Map<String, Integer> newNames = new LinkedHashMap<>();
        for (Map.Entry<Topic, Integer> entry : entries.entrySet()) {
            Topic topic = entry.getKey();
            int clusterIndex = entry.getValue();
            if (topic.hasId()) {
                newIds.put(topic.id(), clusterIndex);
            }
            if (topic.hasName()) {
                newNames.putIfAbsent(topic.name(), clusterIndex);
            }
        }
        // Lookups, puts and removes wait on the same lock until both maps are refilled.
        idIndex.clear();
        idIndex.putAll(newIds);
        nameIndex.clear();
        nameIndex.putAll(newNames);
    }

    /** Number of resolvable (name-keyed) topics currently indexed. */
    public int size() {
        // Topics known only by id are not counted.
        return nameIndex.size();
    }

}
