package com.mineza.reactor.nativekafka.context.topicidentity;

import io.gravitee.node.api.cache.Cache;
import io.reactivex.rxjava3.core.Maybe;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.CustomLog;

import org.apache.kafka.common.Uuid;

/**
 * Shares the topic names learned by an instance with the other gateway nodes through a cache, keyed by api and
 * topic id.
 */
@CustomLog
public class TopicIdentityStore {

    /** Name of the backing cache and the time to live of its entries. */
    public static final String CACHE_NAME = "gio-native-kafka-topic-identities";
    public static final Duration TTL = Duration.ofDays(1);

    /** Bounds a lookup, which delays the request being resolved. */
    static final long LOOKUP_TIMEOUT_MS = 500;

    private final Cache<String, String> cache;

    public TopicIdentityStore(Cache<String, String> cache) {
        this.cache = cache;
    }

    /**
     * Shares names learned locally, failures are only logged.
     */
    public void publish(String apiId, Map<Uuid, String> namesById) {
        // No cache call for an empty map.
        if (namesById.isEmpty()) {
            return;
        }
        final var entries = new HashMap<String, String>();
        namesById.forEach((id, name) -> entries.put(key(apiId, id), name));
        // Fire and forget: this returns before the write completes.
        cache
            .rxPutAll(entries)
            .subscribe(
                () -> {},
                error -> log.warn("Unable to share {} topic id(s) of api {}: {}", entries.size(), apiId, error.toString())
            );
    }

    /**
     * Any failure of the cache or an expired delay answers empty.
     */
    public Maybe<String> lookup(String apiId, Uuid topicId) {
        // Empty on a missing key, a cache failure or no answer within 500 ms; never errors.
        return cache.rxGet(key(apiId, topicId)).timeout(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS).onErrorComplete();
    }

    private static String key(String apiId, Uuid topicId) {
        // Prefixed by the api so two APIs never share a name: api a1 gets a1/ followed by the id.
        return apiId + "/" + topicId;
    }
}
