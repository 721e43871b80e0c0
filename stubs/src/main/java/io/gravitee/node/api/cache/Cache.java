// Stand-in for the gateway host's named cache.
package io.gravitee.node.api.cache;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface Cache<K, V> {
    /** The value, or null when absent or expired. */
    V get(K key);

    /** Keeps the value until it is evicted or its cache destroyed. */
    void put(K key, V value);

    /** Keeps the value for the given time to live. */
    void put(K key, V value, long ttl, TimeUnit unit);

    /** Removes the entry and returns its live value, or null. */
    V evict(K key);

    default Maybe<V> rxGet(K key) {
        return Maybe.fromCallable(() -> get(key));
    }

    default Completable rxPutAll(Map<? extends K, ? extends V> entries) {
        return Completable.fromRunnable(() -> entries.forEach(this::put));
    }
}
