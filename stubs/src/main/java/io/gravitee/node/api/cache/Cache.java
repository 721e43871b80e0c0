// Stand-in for the gateway host's distributed cache.
package io.gravitee.node.api.cache;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import java.util.Map;

public interface Cache<K, V> {
    Maybe<V> rxGet(K key);

    Completable rxPutAll(Map<? extends K, ? extends V> entries);
}
