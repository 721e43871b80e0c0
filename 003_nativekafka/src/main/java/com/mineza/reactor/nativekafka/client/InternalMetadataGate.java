package com.mineza.reactor.nativekafka.client;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.core.RxHelper;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Throttles internal metadata requests toward a backend, per key.
 * Concurrent triggers toward the same key share one in-flight request
 * and then run against its outcome; successful ones restart the clock,
 * while failed ones leave the cached view stale so the next trigger
 * sends again.
 */
public class InternalMetadataGate {
    private static final Logger log = NodeLoggerFactory.getLogger(InternalMetadataGate.class);

    public static final String TTL_CONFIGURATION_KEY = "backendMetadataMaxAge";
    public static final String GATEWAY_TTL_PROPERTY = "kafka." + TTL_CONFIGURATION_KEY;
    /**
     * Upper bound, inclusive, for both the gateway and the endpoint TTL.
     */
    static final long MAX_TTL_SECONDS = 3600;
    /**
     * Key count at which keyFor first prunes stale keys.
     */
    static final int MAX_KEYS = 10_000;

    /** Separates the per-principal part of a discovery key from its plan part. */
    public static final String PRINCIPAL_KEY_PART = "/principal:";

    /** How long a subscriber waits on an in-flight request before sending in
     *  place of it. */
    static final long WAIT_TIMEOUT_MS = 5_000;

    /** Longest a single request may stay in flight before another subscriber
     *  claims the next one. */
    static final long CLAIM_TIMEOUT_MS = 30_000;

    private final String apiId;
    private final long defaultTtlMs;
    /**
     * Milliseconds from a monotonic source, so wall-clock jumps do not age entries.
     */
    private final LongSupplier clock;
    private final DoubleSupplier random;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();

    InternalMetadataGate(long defaultTtlMs, LongSupplier clock, DoubleSupplier random) {
        this(null, defaultTtlMs, clock, random);
    }

    InternalMetadataGate(String apiId, long defaultTtlMs, LongSupplier clock, DoubleSupplier random) {
        this.apiId = apiId;
        this.defaultTtlMs = defaultTtlMs;
        this.clock = clock;
        this.random = random;
    }

    public static InternalMetadataGate forApi(NativeApi api, Configuration configuration) {
        return new InternalMetadataGate(
                api.getId(),
                TimeUnit.SECONDS.toMillis(gatewayTtlSeconds(configuration)),
                () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()),
                () -> ThreadLocalRandom.current().nextDouble());
    }

    /** Gateway-level default TTL in seconds from the node configuration; 0
     *  (absent, blank, or outside [0, {@value #MAX_TTL_SECONDS}]) disables
     *  throttling. Invalid values are logged and fall back to disabled. */
    static long gatewayTtlSeconds(Configuration configuration) {
        // The -1 sentinel becomes 0 here, with the raw value logged.
        final long seconds = parseGatewayTtlSeconds(configuration);
        if (seconds < 0) {
            log.error("Ignoring {}={}: expected 0 to {} seconds, using 0",
                    GATEWAY_TTL_PROPERTY,
                    configuration.getProperty(GATEWAY_TTL_PROPERTY),
                    MAX_TTL_SECONDS);
            return 0;
        }
        return seconds;
    }

    /**
     * @return the gateway-level default in seconds, 0 when disabled, -1 when
     *         the value is present but not a number within
     *         [0, {@value #MAX_TTL_SECONDS}]
     */
    private static long parseGatewayTtlSeconds(Configuration configuration) {
        final String raw = configuration == null ? null : configuration.getProperty(GATEWAY_TTL_PROPERTY);
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            final long seconds = Long.parseLong(raw.trim());
            // Bounds are inclusive: "3600" is kept, "3601" or "-5" give -1; surrounding spaces are
            // trimmed.
            return seconds < 0 || seconds > MAX_TTL_SECONDS ? -1 : seconds;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whether internal metadata requests are gated for a kafka endpoint:
     * on when the endpoint overrides with a positive TTL, on when the
     * endpoint inherits a positive gateway-level default, off when the
     * endpoint itself sets 0.
     */
    public static boolean isEnabled(Optional<Integer> endpointTtlSeconds, Configuration configuration) {
        // An endpoint value always wins, even 0 or out of range; it never falls back to the
        // gateway default.
        if (endpointTtlSeconds.isPresent()) {
            final int seconds = endpointTtlSeconds.get();
            return seconds > 0 && seconds <= MAX_TTL_SECONDS;
        }
        // The parser is used so that no error is logged here; an invalid gateway value counts as
        // disabled.
        return parseGatewayTtlSeconds(configuration) > 0;
    }

    /**
     * Resolves the TTL for an endpoint and records on the connection whether
     * its metadata requests are gated.
     */
    public long ttlMsFor(KafkaConnectionContextInternal ctx, ManagedEndpoint endpoint) {
        final long ttlMs = ttlMsFor(endpoint.backendMetadataMaxAge());
        // Set on every call, true exactly when the endpoint is gated.
        ctx.setInternalAttribute("ATTR_KAFKA_METADATA_PREFETCH", ttlMs > 0);
        return ttlMs;
    }

    long ttlMsFor(Optional<Integer> endpointTtlSeconds) {
        if (endpointTtlSeconds.isEmpty()) {
            return defaultTtlMs;
        }
        final int seconds = endpointTtlSeconds.get();
        // An invalid endpoint value disables the gate rather than using the gateway default.
        if (seconds < 0 || seconds > MAX_TTL_SECONDS) {
            log.error("Ignoring {}={} on api {}: expected 0 to {} seconds, using 0",
                    TTL_CONFIGURATION_KEY, seconds, apiId, MAX_TTL_SECONDS);
            return 0L;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Runs one gated request. Within the TTL, calls run {@code check}
     * without a request; past it but within twice the TTL, one call sends
     * while the others run {@code check}. Older or forced calls subscribe to
     * the request in flight and then run {@code check}, or send one when none
     * is in flight. A subscriber that waits past the wait timeout sends in
     * place. A non-positive TTL disables the gate entirely.
     */
    Completable acquire(String key, boolean force, Supplier<Completable> send, Supplier<Completable> check) {
        return acquire(key, defaultTtlMs, force, send, check);
    }

    /**
     * {@link #acquire(String, boolean, Supplier, Supplier)} with a per-call
     * TTL. A call with another TTL than the key's replaces it.
     */
    public Completable acquire(String key, long ttlMs, boolean force, Supplier<Completable> send, Supplier<Completable> check) {
        return acquire(key, ttlMs, force, send, check, true);
    }

    private Completable acquire(String key, long ttlMs, boolean force, Supplier<Completable> send, Supplier<Completable> check,
            boolean allowClaimRetry) {
        // Disabled: every call sends and check never runs, but a missing response still completes
        // the caller.
        if (ttlMs <= 0) {
            return withoutResponseTolerated(send);
        }
        // Deferred so the key state is read when subscribed, not when the Completable is built.
        return Completable.defer(() -> {
            final Key state = keyFor(key, ttlMs);
            final Claim claim;
            final Claim joined;
            final long age;
            final boolean fresh;
            final long now = clock.getAsLong();
            final boolean ttlChanged;
            synchronized (state) {
                // A TTL change draws a new jittered TTL but keeps the last success time.
                if (state.baseTtl != ttlMs) {
                    state.baseTtl = ttlMs;
                    state.ttl = jittered(ttlMs);
                    ttlChanged = true;
                } else {
                    ttlChanged = false;
                }
                // A claim still inside its deadline blocks refreshes; one past
                // it is treated as absent (late releases are refused by the
                // Claim idempotence check).
                final boolean claimLive = state.inFlight != null && now - state.claimedAt < CLAIM_TIMEOUT_MS;
                // A key that never succeeded counts as infinitely old, so it is never fresh.
                age = state.succeeded ? now - state.lastSuccess : Long.MAX_VALUE;
                // Example with a 60 s TTL: under 60 s calls only check; 60 to 120 s, one sends and
                // the rest check; from 120 s every call waits on a single request.
                fresh = age < 2L * state.ttl;
                if (fresh && !force) {
                    // past the TTL: refresh unless a request is already running
                    claim = age >= state.ttl && !claimLive ? state.claim(now) : null;
                    joined = null;
                } else if (claimLive) {
                    claim = null;
                    joined = state.inFlight;
                } else {
                    // A claim past its deadline is replaced; its late release leaves the new one
                    // registered because release compares identity.
                    claim = state.claim(now);
                    joined = null;
                }
            }
            if (ttlChanged) {
                log.debug("Internal metadata request to {} now sent at most once per {} s for api {}",
                        key, ttlMs / 1000, apiId);
            }
            if (claim != null) {
                log.debug("[METADATA_REQUEST] [key:{}] Sending, last success {} ms ago",
                        key, age == Long.MAX_VALUE ? -1 : age);
                // The release hooks see the raw error, so a NoResponseException counts as a
                // failure for the key even though the caller completes.
                return send.get()
                        .doOnComplete(() -> release(state, claim, null))
                        .doOnError(e -> release(state, claim, e))
                        // disposal counts as a failed request: waiters are
                        // released instead of waiting on a claim no one
                        // completes, and a later completion is refused
                        // because this claim already released
                        .doOnDispose(() -> release(state, claim,
                                new CancellationException("connection closed")))
                        // a request that got no response does not fail the caller
                        .onErrorResumeNext(InternalMetadataGate::toleratingNoResponse);
            }
            if (joined != null) {
                log.debug("[METADATA_REQUEST] [key:{}] Waiting for the request in flight", key);
                final Claim awaited = joined;
                // The order matters: the timeout yields TIMED_OUT as a value, and only an error
                // from the claim itself becomes FAILED.
                Single<Wait> waited = awaited.subject
                        .toSingleDefault(Wait.DONE)
                        .timeout(
                                WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS, Single.just(Wait.TIMED_OUT))
                        .onErrorReturnItem(Wait.FAILED);
                // resume waiters on their own connection's event loop instead
                // of on whichever loop resolves the claim
                final Context sessionContext = Vertx.currentContext();
                // Off an event loop there is no context, and waiters resume on the thread that
                // resolves the claim.
                if (sessionContext != null) {
                    waited = waited.observeOn(RxHelper.scheduler(
                            io.vertx.rxjava3.core.Context.newInstance(sessionContext)));
                }
                return waited
                        .flatMapCompletable(
                                outcome -> switch (outcome) {
                                    // only success vouches for cached state
                                    case DONE -> check.get();
                                    // the request failed: try once more, then
                                    // send in place
                                    case FAILED -> allowClaimRetry
                                            ? acquire(key, ttlMs, force, send, check, false)
                                            : sendInPlaceOf(state, awaited, send);
                                    // the request is still running: send our own
                                    case TIMED_OUT -> sendInPlaceOf(state, awaited, send);
                                });
            }
            // Reached when fresh and not forced, either within the TTL or with a request already
            // in flight.
            log.debug("[METADATA_REQUEST] [key:{}] Skipped, refreshed {} ms ago", key, age);
            return check.get();
        });
    }

    private Key keyFor(String key, long ttlMs) {
        // Fast path before the size check and pruning.
        final Key state = keys.get(key);
        if (state != null) {
            return state;
        }
        if (keys.size() >= MAX_KEYS) {
            // If nothing is stale the new key is still added, so the map can grow past MAX_KEYS.
            forgetStaleKeys();
        }
        final Key created = new Key(ttlMs, jittered(ttlMs));
        // putIfAbsent settles a creation race: both callers get the same Key, and only the winner
        // logs.
        final Key existing = keys.putIfAbsent(key, created);
        if (existing != null) {
            return existing;
        }
        logTtl(key, ttlMs);
        return created;
    }

    private void forgetStaleKeys() {
        final long now = clock.getAsLong();
        keys.values().removeIf(state -> {
            synchronized (state) {
                // Keys with any claim, even an expired one, are kept; staleness uses the base TTL,
                // not the jittered one.
                return state.inFlight == null
                        && (!state.succeeded || now - state.lastSuccess >= 2 * state.baseTtl);
            }
        });
    }

    /**
     * Per-principal keys log at DEBUG, all others at INFO.
     */
    private void logTtl(String key, long ttlMs) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(ttlMs);
        if (key.contains(PRINCIPAL_KEY_PART)) {
            log.debug("Internal metadata request to {} sent at most once per {} s for api {}", key, seconds, apiId);
        } else {
            log.info("Internal metadata request to {} sent at most once per {} s for api {}", key, seconds, apiId);
        }
    }

    private void release(Key state, Claim claim, Throwable outcome) {
        // a claim is released only once; a successor claim is left untouched
        if (!claim.released.compareAndSet(false, true)) {
            return;
        }
        // success and a broker mismatch count as a refresh; other failures
        // keep the previous refresh time, so the next trigger sends again
        final boolean refreshes = refreshes(outcome);
        synchronized (state) {
            if (refreshes) {
                // Each refresh draws a fresh jitter, so keys sharing a TTL drift apart.
                state.succeeded(clock.getAsLong(), jittered(state.baseTtl));
            }
            if (state.inFlight == claim) {
                state.inFlight = null;
            }
        }
        // Waiters are signalled outside the lock, so their callbacks never run while holding it.
        if (refreshes) {
            claim.complete();
        } else {
            claim.fail(outcome);
        }
    }

    /**
     * Sends for a subscriber that gave up waiting on a claim it joined. A
     * refresh completes that claim for its other waiters and clears it if it
     * is still the registered one.
     */
    private Completable sendInPlaceOf(Key state, Claim awaited, Supplier<Completable> send) {
        // A failure that does not refresh leaves the awaited claim alone; its other waiters keep
        // waiting on it or their own timeout.
        return send.get()
                .doOnComplete(() -> refreshedInPlaceOf(state, awaited))
                .doOnError(e -> {
                    if (refreshes(e)) {
                        refreshedInPlaceOf(state, awaited);
                    }
                })
                // a request that got no response does not fail the caller
                .onErrorResumeNext(InternalMetadataGate::toleratingNoResponse);
    }

    private void refreshedInPlaceOf(Key state, Claim awaited) {
        synchronized (state) {
            state.succeeded(clock.getAsLong(), jittered(state.baseTtl));
            if (state.inFlight == awaited) {
                state.inFlight = null;
            }
        }
        // No effect if the claim already terminated.
        awaited.complete();
    }

    /** Whether an outcome counts as the cached view brought up to date: no
     *  error, or a broker mismatch. */
    private static boolean refreshes(Throwable outcome) {
        // A broker mismatch still means fresh metadata was received, so it counts as a refresh.
        return outcome == null || outcome instanceof KafkaBrokerMismatchException;
    }

    private static Completable withoutResponseTolerated(Supplier<Completable> send) {
        return send.get().onErrorResumeNext(InternalMetadataGate::toleratingNoResponse);
    }

    private static Completable toleratingNoResponse(Throwable throwable) {
        // Only a missing response is swallowed; every other error reaches the caller.
        return throwable instanceof NoResponseException
                ? Completable.complete()
                : Completable.error(throwable);
    }

    // spreads expiries over 90% to 110% of the base TTL
    private long jittered(long baseTtlMs) {
        // Example: a 60000 ms base gives 54000 ms for a draw of 0 and 60000 ms for 0.5, and stays
        // below 66000 ms since the draw is under 1.
        return (long) (baseTtlMs * (0.9 + 0.2 * random.getAsDouble()));
    }

    private enum Wait {
        DONE,      // the request completed: vouch for it with a check
        FAILED,    // the request failed
        TIMED_OUT  // no outcome within the wait timeout
    }

    /**
     * Signals that an internal metadata request completed without a
     * response; the gate completes the caller instead of failing it.
     */
    public static final class NoResponseException extends RuntimeException {

        public NoResponseException() {
            // No stack trace and no suppression, so raising it is cheap.
            super("internal metadata request completed without a response", null, false, false);
        }
    }


    /**
     * released guards the key bookkeeping and terminated guards the subject. They are separate
     * because refreshedInPlaceOf completes the subject without releasing, and a later release must
     * still clear the key.
     */
    private static final class Claim {

        final CompletableSubject subject = CompletableSubject.create();
        final AtomicBoolean released = new AtomicBoolean();
        private final AtomicBoolean terminated = new AtomicBoolean();

        void complete() {
            if (terminated.compareAndSet(false, true)) {
                subject.onComplete();
            }
        }

        void fail(Throwable outcome) {
            if (terminated.compareAndSet(false, true)) {
                subject.onError(outcome);
            }
        }
    }

    /**
     * Every field is read and written only while synchronized on this Key.
     */
    private static final class Key {

        boolean succeeded;
        long lastSuccess;
        long baseTtl;
        long ttl;
        Claim inFlight;
        long claimedAt;

        Key(long baseTtl, long ttl) {
            this.baseTtl = baseTtl;
            this.ttl = ttl;
        }

        /**
         * Replaces any previous claim unconditionally; callers check liveness first.
         */
        Claim claim(long now) {
            inFlight = new Claim();
            claimedAt = now;
            return inFlight;
        }

        void succeeded(long now, long nextTtl) {
            succeeded = true;
            lastSuccess = now;
            ttl = nextTtl;
        }
    }
}
