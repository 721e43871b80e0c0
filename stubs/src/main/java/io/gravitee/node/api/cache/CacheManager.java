// Stand-in for the gateway host's cache manager: named in-memory caches whose entries may have a time to live.
package io.gravitee.node.api.cache;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    /** The same name gives the same cache until it is destroyed. */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getOrCreateCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>());
    }

    /** Drops the cache and its entries; a later getOrCreateCache gives an empty one. */
    public void destroy(String name) {
        caches.remove(name);
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {

        /** A null expiry never expires. */
        private record Entry<V>(V value, Instant expiresAt) {
            boolean live() {
                return expiresAt == null || Instant.now().isBefore(expiresAt);
            }
        }

        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

        @Override
        public V get(K key) {
            Entry<V> entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (!entry.live()) {
                entries.remove(key, entry);
                return null;
            }
            return entry.value();
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, new Entry<>(value, null));
        }

        @Override
        public void put(K key, V value, long ttl, TimeUnit unit) {
            entries.put(key, new Entry<>(value, Instant.now().plusNanos(unit.toNanos(ttl))));
        }

        @Override
        public V evict(K key) {
            Entry<V> entry = entries.remove(key);
            return entry != null && entry.live() ? entry.value() : null;
        }
    }
}
