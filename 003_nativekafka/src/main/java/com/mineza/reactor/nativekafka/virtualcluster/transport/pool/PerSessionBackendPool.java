package com.mineza.reactor.nativekafka.virtualcluster.transport.pool;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.transport.PreparedBackendConnection;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.rxjava3.core.net.NetClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.slf4j.Logger;

/**
 * Keeps one long-lived {@link BackendKafkaConnection} per logical backend target so a client
 * session can reuse connections instead of opening a fresh TCP connection per command. Two
 * kinds of targets are keyed separately: the per-cluster bootstrap target (null {@code broker}) and
 * the named per-broker targets. Entries are evicted when their socket drops; named entries
 * also idle out on a sweep so a long-lived client that touched every broker doesn't keep every
 * broker socket open forever.
 *
 * <p>Eviction purges every keyed resource, including aliases pointing at the evicted
 * target. {@link #close()} tears down every pooled socket.
 */
public final class PerSessionBackendPool {

    private static final Logger log = NodeLoggerFactory.getLogger(PerSessionBackendPool.class);

    /**
     * A backend target: the bootstrap node of a cluster (null {@code broker}) or a named
     * broker within it. The connector resolves {@code clusterIndex} to
     * a cluster; a non-null {@code broker} names the node to connect to.
     */
    public record BackendTarget(int clusterIndex, BrokerAddress broker) {}

    static final Duration IDLE_NAMED_CONNECTION = Duration.ofMinutes(5);
    static final Duration SWEEP_INTERVAL = Duration.ofMinutes(1);

    private final Function<BackendTarget, Single<PreparedBackendConnection>> connector;
    private final ConcurrentMap<BackendTarget, Single<BackendKafkaConnection>> connectionsByTarget =
        new ConcurrentHashMap<>();
    /** The client each live socket came from, so eviction can close it. */
    private final ConcurrentMap<BackendTarget, NetClient> clientsByTarget =
        new ConcurrentHashMap<>();

    /**
     * Maps the named {@link BackendTarget}(clusterIndex, broker) that a bootstrap connection actually reached to that
     * bootstrap key {@link BackendTarget}(clusterIndex, null), so acquires for that named broker reuse the bootstrap socket. Tracked so
     * eviction can purge it.
     */
    private final ConcurrentMap<BackendTarget, BackendTarget> bootstrapAliases =
        new ConcurrentHashMap<>();

    private final AtomicInteger openedCounter = new AtomicInteger();
    private final AtomicInteger reusedCounter = new AtomicInteger();
    private final AtomicInteger evictedCounter = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /** A live, evictable pooled socket: the connection plus the cached entry {@code cached} the pool map references. */
    private record Pooled(BackendKafkaConnection connection, Single<BackendKafkaConnection> cached, NetClient client) {}

    /** Live pooled connections keyed by target; only named entries idle out. */
    private final ConcurrentMap<BackendTarget, Pooled> live =
        new ConcurrentHashMap<>();
    /** Last time each live pooled connection was acquired, via {@code Scheduler#now}. */
    private final ConcurrentMap<BackendKafkaConnection, Long> lastUsed =
        new ConcurrentHashMap<>();
    /** Unpooled sockets being drained by {@link #retire}; tracked so {@link #close()} can reap any still open at shutdown. */
    private final Set<BackendKafkaConnection> retired =
        ConcurrentHashMap.newKeySet();
    private final Scheduler scheduler;
    private final AtomicReference<Disposable> sweeper =
        new AtomicReference<>();

    public PerSessionBackendPool(IntFunction<Single<PreparedBackendConnection>> connectionFactory) {
        // This connector sees only the cluster index, so a named-broker acquire dials the same way
        // as the bootstrap target while still being keyed separately.
        this(
            target -> connectionFactory.apply(target.clusterIndex()),
            Schedulers.computation()
        );
    }

    private PerSessionBackendPool(
        Function<BackendTarget, Single<PreparedBackendConnection>> connector,
        Scheduler scheduler
    ) {
        this.connector = connector;
        this.scheduler = scheduler;
    }

    /**
     * Pool whose connection factory is keyed on the full {@link BackendTarget} (cluster + broker); {@code null} broker means the bootstrap node. The
     * plain {@link #PerSessionBackendPool(IntFunction)} factory only sees the cluster index, so it can't reach a specific broker.
     */
    public static PerSessionBackendPool byBroker(
        Function<BackendTarget, Single<PreparedBackendConnection>> connector
    ) {
        return byBroker(connector, Schedulers.computation());
    }

    static PerSessionBackendPool byBroker(
        Function<BackendTarget, Single<PreparedBackendConnection>> connector,
        Scheduler scheduler
    ) {
        return new PerSessionBackendPool(connector, scheduler);
    }

    /** Bootstrap target for {@code clusterIndex}. */
    public Single<BackendKafkaConnection> acquire(int clusterIndex) {
        return acquire(new BackendTarget(clusterIndex, null));
    }

    /** Named-broker target. */
    public Single<BackendKafkaConnection> acquire(int clusterIndex, BrokerAddress broker) {
        return acquire(new BackendTarget(clusterIndex, broker));
    }

    private Single<BackendKafkaConnection> acquire(BackendTarget target) {
        // A named target that a bootstrap connection already reached resolves to that bootstrap
        // entry, so the existing socket is reused instead of dialing the same broker again.
        final BackendTarget key = bootstrapAliases.getOrDefault(target, target);
        if (closed.get()) {
            return Single.error(new IllegalStateException("backend connection pool is closed"));
        }
        startSweeper();
        // This is set only when this call's mapper ran, meaning this call created the entry rather
        // than finding one.
        final boolean[] freshlyComputed = {false};
        Single<BackendKafkaConnection> cached = connectionsByTarget.computeIfAbsent(
            key,
            resolved -> {
                freshlyComputed[0] = true;
                // The mapper needs the cached Single, which only exists once the chain is built;
                // it reads it through this holder.
                final AtomicReference<Single<BackendKafkaConnection>> self =
                    new AtomicReference<>();
                Single<BackendKafkaConnection> connecting = connector
                    .apply(resolved)
                    .map(prepared -> {
                        clientsByTarget.put(resolved, prepared.client());
                        BackendKafkaConnection conn = new BackendKafkaConnection(
                            prepared.socket(),
                            prepared.frames().map(KafkaFrame.class::cast)
                        );
                        // Recorded synchronously here, inside the mapper, so the socket is tracked from
                        // the moment it exists.
                        Pooled pooled = new Pooled(conn, self.get(), prepared.client());
                        live.put(resolved, pooled);
                        lastUsed.put(conn, now());
                        // Remove the pool entry only if it still maps to THIS connection's
                        // cached Single: after eviction a fresh socket may already occupy the key,
                        // and an unconditional remove would evict that live entry instead.
                        conn.onClose().subscribe(
                            () -> {
                                // These removals are conditional, so a replacement entry that
                                // already took the key is left alone.
                                live.remove(resolved, pooled);
                                lastUsed.remove(conn);
                                evictIfMatches(resolved, pooled.cached());
                            }
                        );
                        // Remember which named broker the bootstrap socket landed on so a later acquire
                        // for that broker reuses this entry instead of opening another socket.
                        if (resolved.broker() == null && prepared.broker() != null) {
                            BackendTarget reached = new BackendTarget(resolved.clusterIndex(), prepared.broker());
                            // From now on, acquire(clusterIndex, broker) for the reached broker
                            // resolves to the bootstrap key.
                            bootstrapAliases.put(reached, resolved);
                            // The reached broker already has its own named connection: retire it so
                            // new acquires go to this one while the older one drains.
                            Pooled named = live.get(reached);
                            if (named != null) {
                                retire(reached, named);
                            }
                        }
                        openedCounter.incrementAndGet();
                        log.debug("Opened pooled backend connection to {}", resolved);
                        return conn;
                    })
                    .doOnError(err -> connectionsByTarget.remove(resolved))
                    .cache();
                self.set(connecting);
                return connecting;
            }
        );
        // Re-checked after computeIfAbsent because close() may have run while the entry was being
        // created.
        if (closed.get()) {
            // computeIfAbsent cannot be aborted, so close-during-connect leaves a freshly computed
            // entry that close()'s snapshot may not contain; without cleanup its late-arriving
            // socket would be orphaned. Drain such late arrivals here.
            if (freshlyComputed[0] && connectionsByTarget.remove(key, cached)) {
                drainLateEntry(key, cached);
            }
            return Single.error(new IllegalStateException("backend connection pool is closed"));
        }
        // Counts any hit on an existing entry, including one whose connect is still in progress.
        if (!freshlyComputed[0]) {
            reusedCounter.incrementAndGet();
        }
        return cached.flatMap(conn -> {
            // A socket can drop while its entry is still cached, before the onClose eviction has
            // run. In that case the stale entry is evicted and the acquire retried.
            if (!conn.isOpen()) {
                evictIfMatches(key, cached);
                // Reacquire under the original target so aliasing is preserved on re-dial.
                return acquire(target);
            }
            // Any use of a pooled connection counts as "just used", keeping it out of the idle sweep.
            lastUsed.computeIfPresent(conn, (c, previous) -> now());
            return Single.just(conn);
        });
    }

    /**
     * Closes a connection whose entry was created after the pool entered its close phase,
     * together with its client.
     */
    private void drainLateEntry(BackendTarget target, Single<BackendKafkaConnection> cached) {
        // Subscribing starts the connect if it has not begun, and then closes the result.
        cached.subscribe(
            conn -> {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.debug("Error closing late-arrived backend connection for {}: {}", target, e.toString());
                }
                var client = clientsByTarget.remove(target);
                if (client != null) {
                    client.close();
                }
            },
            err -> {
                // A connect error on a late-arrived entry has no socket to close.
                log.debug("Late-arrived cached connect for {} errored; nothing to close: {}", target, err.toString());
                var client = clientsByTarget.remove(target);
                if (client != null) {
                    client.close();
                }
            }
        );
        // The entry will never be evicted normally (it is not in the map), so its eviction
        // is counted here.
        evictedCounter.incrementAndGet();
    }

    public boolean isOpen() {
        return !closed.get();
    }

    public int opened() {
        return openedCounter.get();
    }

    public int reused() {
        return reusedCounter.get();
    }

    public int evicted() {
        return evictedCounter.get();
    }

    /**
     * Closes every pooled backend socket — bootstrap and named — and stops the idle sweeper.
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The disposed marker stays in place, so startSweeper() after close sees a non-null value
        // and never starts a new timer.
        var running = sweeper.getAndSet(Disposable.disposed());
        if (running != null) {
            running.dispose();
        }
        bootstrapAliases.clear();
        // Iterates over a copy of the keys so entries can be removed during the loop.
        for (BackendTarget target : new ArrayList<>(connectionsByTarget.keySet())) {
            Single<BackendKafkaConnection> cached = connectionsByTarget.remove(target);
            if (cached != null) {
                // Subscribing starts the connect if no one has yet, so a pending connect is still
                // closed once it completes.
                cached.subscribe(
                    conn -> {
                        try {
                            conn.close();
                        } catch (Exception e) {
                            log.debug("Error closing pooled backend connection for cluster {}: {}", target, e.toString());
                        }
                        var client = clientsByTarget.remove(target);
                        if (client != null) {
                            client.close();
                        }
                    },
                    err -> {
                        log.debug("Cached connect for cluster {} had errored; nothing to close: {}", target, err.toString());
                        var client = clientsByTarget.remove(target);
                        if (client != null) {
                            client.close();
                        }
                    }
                );
                // Counted per removed entry, whether its connect succeeded or failed.
                evictedCounter.incrementAndGet();
            }
        }
        // Reap retired sockets that are still draining; they are no longer in the pool map,
        // so the loop above cannot see them.
        for (BackendKafkaConnection conn : new ArrayList<>(retired)) {
            conn.close();
        }
    }

    /** Starts the idle sweeper on first use; only one sweeper is ever kept. */
    private void startSweeper() {
        if (sweeper.get() != null) {
            return;
        }
        // The first tick comes one full interval after the first acquire, not immediately.
        long interval = SWEEP_INTERVAL.toNanos();
        var started = Flowable
            .interval(interval, interval, TimeUnit.NANOSECONDS, scheduler)
            .subscribe(tick -> sweep());
        // If two first acquires race, the one that loses the CAS disposes its own timer, leaving
        // one sweeper.
        if (!sweeper.compareAndSet(null, started)) {
            started.dispose();
        }
    }

    /** Retires named connections that have been idle for {@link #IDLE_NAMED_CONNECTION} with nothing in flight. */
    void sweep() {
        try {
        long now = now();
        live.forEach((target, pooled) -> {
            Long used = lastUsed.get(pooled.connection());
            // Only named targets idle out, and bootstrap entries never do. With a 5-minute limit,
            // now - used must reach 300,000,000,000 ns and no request may be in flight.
            if (target.broker() != null && used != null && now - used >= IDLE_NAMED_CONNECTION.toNanos()
                    && pooled.connection().inFlight() == 0) {
                log.debug("Closing pooled backend connection to {}, idle for {} s", target, TimeUnit.NANOSECONDS.toSeconds(now - used));
                retire(target, pooled);
            }
        });
        } catch (Exception e) {
            // A throw escaping into the RxJava timer would kill the sweep subscription for the
            // pool's lifetime, silently stopping all idle eviction; contain and keep sweeping.
            log.warn("Pooled backend connection sweep failed: {}", e.toString());
        }
    }

    /**
     * Closes an idle pooled connection without killing commands a client has already written on it. The socket is removed from both maps immediately so
     * the next acquire dials fresh, but it is drained — fully closed only once nothing is in flight — via {@link BackendKafkaConnection#closeWhenIdle()}, rather
     * than going fully unusable and error-ing these in-flight requests.
     */
    private void retire(BackendTarget target, Pooled pooled) {
        // Only act on the exact socket we intend to retire. live.remove(key, pooled) is the
        // ownership token — if another remover already took it, bail out without touching
        // anything else.
        if (!live.remove(target, pooled) || !connectionsByTarget.remove(target, pooled.cached())) {
            // Already removed by eviction — nothing to close; the evictor owns cleanup.
            return;
        }
        BackendKafkaConnection conn = pooled.connection();
        lastUsed.remove(conn);
        // The client is closed once the socket has drained, in the close callback below.
        clientsByTarget.remove(target, pooled.client());
        evictedCounter.incrementAndGet();
        // Drain: either close immediately (nothing in flight) or finish the current request(s).
        // retired tracks the still-live socket so a concurrent close() can reap it deterministically.
        retired.add(conn);
        // CompletableSubject replays completion, so this also fires if the connection is already
        // closed.
        conn.onClose().subscribe(() -> {
            retired.remove(conn);
            if (pooled.client() != null) {
                pooled.client().close();
            }
        });
        // Closes at once when nothing is in flight. Otherwise the last finishing request closes
        // the socket.
        conn.closeWhenIdle();
        if (closed.get()) {
            // A retire that wins the race against close()'s snapshot sweep cannot depend on
            // that sweep seeing its socket; close it outright so the connection cannot outlive the pool.
            conn.close();
        }
    }

    private long now() {
        // The sweep and lastUsed both read this scheduler's clock, so swapping the scheduler
        // controls timers and idle ages together.
        return scheduler.now(TimeUnit.NANOSECONDS);
    }

    /**
     * Removes the pool entry for {@code target} only if it still maps to the
     * {@code expected} cached Single. The check makes a late eviction from a
     * connection that has already been replaced a safe no-op, and disarms the same race
     * against {@link #retire}. On a real eviction the target's client is closed and the
     * aliases pointing at the evicted target are purged.
     */
    private void evictIfMatches(BackendTarget target, Single<BackendKafkaConnection> expected) {
        if (connectionsByTarget.remove(target, expected)) {
            // Drops every alias that resolved to the evicted key, so those named targets dial
            // their own socket next time.
            bootstrapAliases.values().removeIf(target::equals);
            var client = clientsByTarget.remove(target);
            if (client != null) {
                client.close();
            }
            evictedCounter.incrementAndGet();
        }
    }
}
