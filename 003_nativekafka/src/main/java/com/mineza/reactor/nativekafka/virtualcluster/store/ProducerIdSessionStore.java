/*
 * Keeps producer id sessions in memory in a concurrent map keyed by API id and virtual producer
 * id, so two APIs may reuse the same virtual pid without clashing.
 */
package com.mineza.reactor.nativekafka.virtualcluster.store;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The producer id sessions of the gateway, by API and virtual producer id; in memory.
 */
public class ProducerIdSessionStore {

    private final Map<Key, ProducerIdSession> sessions = new ConcurrentHashMap<>();

    public Completable rxPut(String apiId, ProducerIdSession session) {
        // The key comes from the session's own virtual pid, so a later put for the same API and
        // pid replaces the earlier session.
        return Completable.fromRunnable(() -> sessions.put(new Key(apiId, session.virtualPid()), session));
    }

    public Maybe<ProducerIdSession> rxGet(String apiId, long virtualPid) {
        // A missing session makes the callable return null, which completes the Maybe empty rather
        // than failing it.
        return Maybe.fromCallable(() -> sessions.get(new Key(apiId, virtualPid)));
    }

    private record Key(String apiId, long virtualPid) {}
}
