/*
 * Makes callers wait until a broker id in the hashed range may become known by running a metadata
 * refresh, shared by all concurrent callers. Null, low or already mapped ids complete at once. A
 * refresh waits until five seconds after the previous one ended, ignores errors, and frees the
 * shared slot when done.
 */
package com.mineza.reactor.nativekafka.virtualcluster.core;

import com.mineza.reactor.nativekafka.virtualcluster.identity.VirtualBrokerIdMapper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

class HashedBrokerIdRefresh {

    static final long MIN_REFRESH_INTERVAL_MS = 5_000;

    private final VirtualBrokerIdMapper mapper;
    private final Supplier<Completable> refreshMetadata;
    private final Scheduler scheduler;
    private final AtomicReference<Completable> inFlight = new AtomicReference<>();
    /**
     * Long.MIN_VALUE means no refresh has ended yet, so the first refresh starts without delay.
     */
    private volatile long lastRefreshEndedAt = Long.MIN_VALUE;

    HashedBrokerIdRefresh(VirtualBrokerIdMapper mapper, Supplier<Completable> refreshMetadata) {
        this(mapper, refreshMetadata, Schedulers.computation());
    }

    HashedBrokerIdRefresh(VirtualBrokerIdMapper mapper, Supplier<Completable> refreshMetadata, Scheduler scheduler) {
        this.mapper = mapper;
        this.refreshMetadata = refreshMetadata;
        this.scheduler = scheduler;
    }

    Completable awaitKnown(Integer brokerId) {
        // Only unknown ids in the hashed range trigger a metadata refresh
        if (brokerId == null || brokerId < VirtualBrokerIdMapper.HASHED_FLOOR || mapper.lookup(brokerId).isPresent()) {
            return Completable.complete();
        }
        return Completable.defer(() -> {
            Completable running = inFlight.get();
            if (running != null) {
                return running;
            }
            AtomicReference<Completable> self = new AtomicReference<>();
            // Example: last end 10000, now 12000 gives 10000+5000-12000 = 3000 ms; min caps the
            // wait at 5000 if the clock moved backwards.
            long waitMillis = lastRefreshEndedAt == Long.MIN_VALUE
                ? 0
                : Math.min(MIN_REFRESH_INTERVAL_MS, Math.max(0, lastRefreshEndedAt + MIN_REFRESH_INTERVAL_MS - now()));
            Completable created = (waitMillis > 0 ? Completable.timer(waitMillis, TimeUnit.MILLISECONDS, scheduler) : Completable.complete())
                .andThen(Completable.defer(refreshMetadata::get))
                .onErrorComplete()
                .doFinally(() -> {
                    lastRefreshEndedAt = now();
                    // Clears the slot only if it still holds this refresh, not a newer one.
                    inFlight.compareAndSet(self.get(), null);
                })
                .cache();
            self.set(created);
            // If another caller installed a refresh first, that one is shared and this one is
            // never subscribed.
            Completable raced = inFlight.compareAndExchange(null, created);
            return raced != null ? raced : created;
        });
    }

    private long now() {
        return scheduler.now(TimeUnit.MILLISECONDS);
    }
}
