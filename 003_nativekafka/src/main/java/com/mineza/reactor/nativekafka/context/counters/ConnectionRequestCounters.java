/*
 * Counts requests per API key on one connection, allowing concurrent increments and a
 * point-in-time copy for reading.
 */
package com.mineza.reactor.nativekafka.context.counters;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * The number of requests of each API key seen on one connection; thread-safe.
 */
public class ConnectionRequestCounters {

    private final Map<ApiKeys, LongAdder> counters = new ConcurrentHashMap<>();

    public void record(ApiKeys apiKey) {
        // computeIfAbsent creates the adder atomically, so two threads seeing a key first share
        // one adder and no increment is lost.
        counters.computeIfAbsent(apiKey, key -> new LongAdder()).increment();
    }

    public boolean isEmpty() {
        return counters.isEmpty();
    }

    public Map<ApiKeys, Long> snapshot() {
        Map<ApiKeys, Long> snapshot = new EnumMap<>(ApiKeys.class);
        // Each sum is read separately, so the copy is not atomic across keys, and keys never
        // recorded are absent.
        counters.forEach((apiKey, count) -> snapshot.put(apiKey, count.sum()));
        return snapshot;
    }
}
