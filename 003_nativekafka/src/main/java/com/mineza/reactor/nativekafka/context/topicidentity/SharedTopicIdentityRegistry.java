package com.mineza.reactor.nativekafka.context.topicidentity;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.kafka.common.Uuid;

/**
 * The topic identity registry of an instance that shares the topic identities it learns with the other instances
 * through a {@link TopicIdentityStore}, and resolves unknown topic ids on demand.
 */
public class SharedTopicIdentityRegistry extends DefaultTopicIdentityRegistry {

    /** How long a topic id that was looked up is not looked up again. */
    static final long MISS_RETRY_DELAY_MS = 5_000;
    /** Shared store lookups running concurrently within one resolution. */
    static final int MAX_CONCURRENT_SHARED_LOOKUPS = 16;
    /** Shared store lookups allowed per second on an instance. Over it the shared store is skipped. */
    static final int MAX_SHARED_LOOKUPS_PER_SECOND = 1_000;
    /** Bounds the memory of the miss memory itself under a wave of vanished ids. Past it the expired entries are purged, then forgotten wholesale. */
    static final int MAX_REMEMBERED_MISSES = 10_000;
    /** A lookup attempt, keyed by the scope of the target and the id. */
    private record Attempt(String scope, Uuid id) {}

    private final String apiId;
    private final TopicIdentityStore store;
    private final LongSupplier clock;
    /** When an id was last looked up, to rate limit the lookups. */
    private final Map<Attempt, Long> recentMisses = new ConcurrentHashMap<>();
    /** The resolution in flight per attempt, so concurrent requests share the backend lookup instead of firing their own. */
    private final Map<Attempt, Completable> resolving = new ConcurrentHashMap<>();
    /** Start of the current one second window of {@link #MAX_SHARED_LOOKUPS_PER_SECOND}. */
    private long sharedWindowStart = Long.MIN_VALUE;
    /**
     * Guarded together with sharedWindowStart by the monitor of recentMisses, see
     * admitSharedLookups.
     */
    private int sharedLookupsInWindow;

    public SharedTopicIdentityRegistry(String apiId, TopicIdentityStore store) {
        // Milliseconds from the monotonic nanoTime, so wall clock changes cannot stretch or shrink
        // the retry delay or the rate window.
        this(apiId, store, () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    /**
     * A null store turns sharing off: nothing is published or looked up, and only the lookup
     * target is asked.
     */
    SharedTopicIdentityRegistry(String apiId, TopicIdentityStore store, LongSupplier clock) {
        this.apiId = Objects.requireNonNull(apiId);
        this.store = store;
        this.clock = clock;
    }

    @Override
    public void put(TopicIdentity topicIdentity) {
        super.put(topicIdentity);
    }

    /**
     * Records the topic identities in the local registry and publishes the newly learned ones to the shared store.
     * Only the BROKER learned are shared.
     */
    public void putAll(Collection<TopicIdentity> topicIdentities) {
        Map<Uuid, String> learned = new LinkedHashMap<>();
        for (var topicIdentity : topicIdentities) {
            // Computed before the put, which would otherwise make every id look known. New means a
            // BROKER identity whose id is unknown or known under another name.
            var isNew =
                topicIdentity.source() == TopicIdentity.Source.BROKER &&
                findById(topicIdentity.id()).map(known -> !known.name().equals(topicIdentity.name())).orElse(true);
            super.put(topicIdentity);
            if (isNew && findById(topicIdentity.id()).isPresent()) {
                // Only what the registry accepted is shared.
                learned.put(topicIdentity.id(), topicIdentity.name());
                // A known id no longer counts as a recent miss.
                recentMisses.remove(new Attempt(TopicLookupTarget.SHARED_SCOPE, topicIdentity.id()));
            }
        }
        // Called even when nothing was learned; publish returns at once on an empty map.
        if (store != null) {
            store.publish(apiId, learned);
        }
    }

    /**
     * Records the topic identities on this instance only, never published to the shared store.
     */
    public void putAllLocally(Collection<TopicIdentity> topicIdentities) {
        // Unlike putAll, this does not clear the recent misses.
        topicIdentities.forEach(super::put);
    }

    /**
     * Whether the connection turned sharing on through its metadata prefetch attribute.
     */
    public static boolean sharesOn(KafkaConnectionContext connection) {
        // Only internal connection contexts can turn sharing on, and any attribute value other
        // than Boolean.TRUE leaves it off.
        return (
            connection instanceof KafkaConnectionContextInternal c &&
            Boolean.TRUE.equals(c.getInternalAttribute("ATTR_KAFKA_METADATA_PREFETCH"))
        );
    }

    /**
     * Learns a name found in the shared store, keeping the names already known.
     */
    void learnShared(TopicIdentity topicIdentity) {
        putKeepingNames(topicIdentity);
        // A known id no longer counts as a recent miss.
        recentMisses.remove(new Attempt(TopicLookupTarget.SHARED_SCOPE, topicIdentity.id()));
    }

    /** Indexes locally an identity whose id and name are both unknown here, so no known name is replaced. */
    private void putKeepingNames(TopicIdentity topicIdentity) {
        if (findById(topicIdentity.id()).isEmpty() && findByName(topicIdentity.name()).isEmpty()) {
            super.put(topicIdentity);
        }
    }

    /**
     * Resolves the given ids through the shared store, then the lookup target if one is set, joining the lookups
     * already in flight and skipping the ids looked up recently.
     * Never fails.
     */
    public Completable resolve(Collection<Uuid> ids, TopicLookupTarget target) {
        // A null target is remembered under the default scope, sharing its misses with targets
        // that keep the default scope.
        final var scope = target == null ? TopicLookupTarget.SHARED_SCOPE : target.scope();
        final var awaited = new ArrayList<Completable>();
        final var fresh = new ArrayList<Uuid>();
        Completable resolution = null;

        // Checking and registering the lookups in flight together, so concurrent requests join one lookup instead
        // of starting another.
        synchronized (resolving) {
            for (var id : ids) {
                final var inFlight = resolving.get(new Attempt(scope, id));
                if (inFlight != null) {
                    awaited.add(inFlight);
                    continue;
                }
                // Ids neither in flight nor due for a retry are dropped, so the returned
                // Completable does not wait for them.
                if (shouldLookUp(scope, id)) {
                    fresh.add(id);
                }
            }
            if (!fresh.isEmpty()) {
                // cache() runs the lookups once for every joining request and replays their
                // outcome; without it each subscriber would repeat them.
                resolution = tiers(fresh, target).cache();
                for (var id : fresh) {
                    resolving.put(new Attempt(scope, id), resolution);
                }
                awaited.add(resolution);
            }
        }
        // Subscribed here, outside the lock, so the lookups run even if the caller disposes early.
        // Removing only the entries still mapped to this resolution leaves a newer one for the
        // same attempt in place.
        final var started = resolution;
        if (started != null) {
            started.subscribe(
                () -> fresh.forEach(id -> resolving.remove(new Attempt(scope, id), started)),
                e -> fresh.forEach(id -> resolving.remove(new Attempt(scope, id), started))
            );
        }
        // Completes at once when the list is empty, that is when every id was looked up recently.
        return Completable.merge(awaited);
    }

    /**
     * Looks the ids up in the shared store, within its rate budget, then asks the target for the ones still unknown.
     * Errors are swallowed.
     */
    private Completable tiers(List<Uuid> ids, TopicLookupTarget target) {
        // The whole batch is reserved at once; over budget, it skips the store but still reaches
        // the target. Store lookups never fail, and at most 16 run at a time.
        final var shared = store == null || !admitSharedLookups(ids.size())
            ? Completable.complete()
            : Flowable
                .fromIterable(ids)
                .flatMapMaybe(
                    id ->
                        store
                            .lookup(apiId, id)
                            .filter(Objects::nonNull)
                            .doOnSuccess(name -> learnShared(new TopicIdentity(id, name, TopicIdentity.Source.BROKER))),
                    false,
                    MAX_CONCURRENT_SHARED_LOOKUPS
                )
                .ignoreElements();
        return shared
            .andThen(
                Completable.defer(() -> {
                    // Deferred so the still unknown ids are taken after the store answered, not
                    // when the chain is built.
                    final var stillUnknown = ids.stream().filter(id -> findById(id).isEmpty()).toList();
                    // putAll as the consumer publishes what the target finds and clears its
                    // misses.
                    return stillUnknown.isEmpty() || target == null
                        ? Completable.complete()
                        : target.lookUp(stillUnknown, this::putAll);
                })
            )
            .onErrorComplete();
    }

    /**
     * Whether an id may be looked up, false when it was already looked up within {@link #MISS_RETRY_DELAY_MS}.
     */
    boolean shouldLookUp(Uuid id) {
        return shouldLookUp(TopicLookupTarget.SHARED_SCOPE, id);
    }

    /**
     * Both checks and records: a true answer stamps the attempt as a miss right away.
     */
    private boolean shouldLookUp(String scope, Uuid id) {
        final var now = clock.getAsLong();
        final var attempt = new Attempt(scope, id);
        final var lastMiss = recentMisses.get(attempt);
        // A miss at 1000 ms blocks the id until 5999 ms; at 6000 ms it is looked up again.
        if (lastMiss != null && now - lastMiss < MISS_RETRY_DELAY_MS) {
            return false;
        }
        // Clearing everything lets ids that missed recently be looked up again before their delay
        // ends.
        if (recentMisses.size() >= MAX_REMEMBERED_MISSES) {
            // Purges the expired misses first, then forgets them all if still over the cap.
            recentMisses.values().removeIf(missedAt -> now - missedAt >= MISS_RETRY_DELAY_MS);
            if (recentMisses.size() >= MAX_REMEMBERED_MISSES) {
                recentMisses.clear();
            }
        }
        recentMisses.put(attempt, now);
        return true;
    }

    /**
     * Reserves {@code count} shared store lookups in the current one second window, false when that would go over
     * {@link #MAX_SHARED_LOOKUPS_PER_SECOND}.
     */
    private boolean admitSharedLookups(int count) {
        synchronized (recentMisses) {
            final var now = clock.getAsLong();
            // The sentinel is tested explicitly because now - Long.MIN_VALUE overflows. Fixed
            // windows, so up to 2000 lookups can pass across a boundary.
            if (sharedWindowStart == Long.MIN_VALUE || now - sharedWindowStart >= 1000) {
                sharedWindowStart = now;
                sharedLookupsInWindow = 0;
            }
            // All or nothing: with 950 used, a batch of 100 is refused whole, and a count above
            // 1000 is never admitted.
            if (sharedLookupsInWindow + count > MAX_SHARED_LOOKUPS_PER_SECOND) {
                return false;
            }
            sharedLookupsInWindow += count;
            return true;
        }
    }

    String apiId() {
        return apiId;
    }

    /**
     * True exactly when a store was given.
     */
    public boolean hasDistributedCache() {
        return store != null;
    }

    TopicIdentityStore store() {
        return store;
    }
}
