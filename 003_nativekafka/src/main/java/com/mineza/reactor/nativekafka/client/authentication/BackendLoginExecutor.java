package com.mineza.reactor.nativekafka.client.authentication;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

/**
 * Bounds the number of backend logins performed on behalf of the Kafka
 * clients of one gateway node.
 * <p>
 * This is a concurrency limit, not a rate limiter: it only bounds how many
 * logins exist at the same time. One login is released as soon as it
 * completes, whatever its outcome.
 * </p>
 * <p>
 * Admission is of two kinds:
 * </p>
 * <ul>
 *   <li><b>global</b>: the number of threads and of entries waiting;</li>
 *   <li><b>per API</b>: no single API may hold more than half of them, so that
 *       a slow or unreachable backend login on one API can neither take all
 *       the threads nor fill the queue.</li>
 * </ul>
 * <p>
 * Upon reaching a limit the caller fails fast with a
 * {@link BackendLoginRejectedException}.
 * </p>
 * <p>
 * Before executing a login, the executor asks whether it is still wanted: if
 * not, the login fails without being performed. A login that already started
 * is not stopped.
 * </p>
 */
public class BackendLoginExecutor {

    private static final Logger log = NodeLoggerFactory.getLogger(BackendLoginExecutor.class);

    static final String THREADS_PROPERTY = "kafka.backendLogin.threads";
    static final String QUEUE_CAPACITY_PROPERTY = "kafka.backendLogin.queueCapacity";

    static final int DEFAULT_THREADS = 4;
    static final int DEFAULT_QUEUE_CAPACITY = 64;

    /**
     * Each kind of warning is logged at most once per 30 seconds.
     */
    static final long WARN_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * Lifecycle of one login. The task moves PENDING to DELIVERED and disposal moves PENDING to
     * CANCELLED. Whichever compareAndSet wins decides whether the result is emitted or discarded.
     */
    private static final int PENDING = 0;
    private static final int DELIVERED = 1;
    private static final int CANCELLED = 2;

    private final ThreadPoolExecutor executor;
    private final int threads;
    private final int queueCapacity;
    private final LongSupplier nanoClock;
    private final RateLimitedWarning queueFullWarning;
    private final RateLimitedWarning apiLimitWarning;

    private final int maxRunningPerApi;
    private final int maxWaitingPerApi;

    private final Object lock = new Object();

    // Guarded by lock
    private final Map<String, ApiState> apis = new HashMap<>();

    // Guarded by lock
    private int waitingTotal;

    BackendLoginExecutor(int threads, int queueCapacity) {
        this(threads, queueCapacity, System::nanoTime);
    }

    BackendLoginExecutor(int threads, int queueCapacity, LongSupplier nanoClock) {
        this.threads = threads;
        this.queueCapacity = queueCapacity;
        // Half of each bound per API, but never less than 1. E.g. 4 threads and 64 queued give 2
        // running and 32 waiting per API. With 1 thread, one API may still use the whole pool.
        this.maxRunningPerApi = Math.max(1, threads / 2);
        this.maxWaitingPerApi = Math.max(1, queueCapacity / 2);
        this.nanoClock = nanoClock;
        this.queueFullWarning = new RateLimitedWarning();
        this.apiLimitWarning = new RateLimitedWarning();

        AtomicInteger counter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "kafka-backend-login-" + counter.incrementAndGet());
            // Daemon threads keep a pending login from holding the JVM open.
            thread.setDaemon(true);
            return thread;
        };

        // Core and max sizes are equal, so the pool never grows past threads. The bounded queue
        // makes execute throw RejectedExecutionException once full, which dispatch turns into a
        // rejection.
        this.executor =
            new ThreadPoolExecutor(
                threads,
                threads,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity),
                threadFactory
            );
        // Idle threads exit after 30 seconds, so a quiet node holds no threads. They are recreated
        // on demand.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public static BackendLoginExecutor create(Configuration configuration) {
        return new BackendLoginExecutor(
            positive(configuration, THREADS_PROPERTY, DEFAULT_THREADS),
            positive(configuration, QUEUE_CAPACITY_PROPERTY, DEFAULT_QUEUE_CAPACITY)
        );
    }

    /**
     * Reads a positive int from the node configuration, tolerating a missing
     * or invalid value.
     */
    private static int positive(Configuration configuration, String key, int defaultValue) {
        // Without a configuration, the defaults apply.
        if (configuration == null) {
            return defaultValue;
        }

        Integer value;
        try {
            // A value that cannot be read as an integer throws, and the default is used instead.
            value = configuration.getProperty(key, Integer.class, defaultValue);
        } catch (RuntimeException e) {
            log.warn("'{}' is not an integer, using the default {}", key, defaultValue);
            return defaultValue;
        }

        if (value == null) {
            return defaultValue;
        }

        // Zero or negative values would make ThreadPoolExecutor or LinkedBlockingQueue throw
        // IllegalArgumentException.
        if (value < 1) {
            log.warn("'{}' must be at least 1, got {}: using the default {}", key, value, defaultValue);
            return defaultValue;
        }

        return value;
    }

    int threads() {
        return threads;
    }

    int queueCapacity() {
        return queueCapacity;
    }

    private void warnQueueFull() {
        queueFullWarning.warn(rejected ->
            log.warn(
                "{} backend login(s) rejected because the queue is full ({} threads, {} queued): raise '{}' and '{}' if this is expected load",
                rejected,
                threads,
                queueCapacity,
                THREADS_PROPERTY,
                QUEUE_CAPACITY_PROPERTY
            )
        );
    }

    private void warnApiLimitReached() {
        apiLimitWarning.warn(rejected ->
            log.warn(
                "{} backend login(s) rejected because their API already has {} running (half of the {} threads) and {} waiting (half of the queue): the backend login of that API is probably slow or unreachable; raise '{}' only if this is expected load",
                rejected,
                maxRunningPerApi,
                threads,
                maxWaitingPerApi,
                THREADS_PROPERTY
            )
        );
    }

    /**
     * Rate-limits a warning: the first rejection logs immediately, then at most
     * one warning per {@link #WARN_INTERVAL_NANOS}, reporting how many
     * rejections were counted since the previous warning.
     */
    private final class RateLimitedWarning {

        private final AtomicInteger rejectedSinceLastWarn = new AtomicInteger();
        /**
         * Starts one interval in the past, so the very first rejection is logged at once.
         */
        private final AtomicLong lastWarnNanos = new AtomicLong(nanoClock.getAsLong() - WARN_INTERVAL_NANOS);

        void warn(IntConsumer logger) {
            rejectedSinceLastWarn.incrementAndGet();

            long now = nanoClock.getAsLong();
            long last = lastWarnNanos.get();

            // Inside the interval the rejection is only counted.
            if (now - last < WARN_INTERVAL_NANOS) {
                return;
            }

            // Only the caller winning the compareAndSet logs. Rejections of the losers stay
            // counted for the next warning.
            if (lastWarnNanos.compareAndSet(last, now)) {
                logger.accept(rejectedSinceLastWarn.getAndSet(0));
            }
        }
    }

    /**
     * Asks for a login slot, without a specific API: only the global limits apply.
     *
     * @param stillWanted checked before the login starts: returns false once the
     *                    login is no longer needed
     * @param login the login to perform
     */
    public <T> Single<T> submit(BooleanSupplier stillWanted, Callable<T> login) {
        // A null API skips per-API admission, and finished() releases nothing for it.
        return submit(null, stillWanted, login, result -> {});
    }

    /**
     * Asks for a login slot.
     * <p>
     * It is refused as soon as the queue is full or the API already holds the
     * share of the threads and of the waiting line that belongs to it.
     * </p>
     * <p>
     * The returned single is disposable: the task still queued is removed from
     * the queue and, if it already started, the login result is discarded
     * rather than propagated.
     * </p>
     *
     * @param apiId API on whose behalf the login is performed, {@code null}
     *               when there is none
     * @param stillWanted checked before the login starts: returns false once the
     *                    login is no longer needed
     * @param discard closes a result when no one is around to receive it
     * @param login the login to perform
     */
    public <T> Single<T> submit(
        String apiId,
        BooleanSupplier stillWanted,
        Callable<T> login,
        Consumer<T> discard
    ) {
        return Single.create(emitter -> {
            AtomicInteger state = new AtomicInteger(PENDING);
            // tryOnError, so a rejection arriving after disposal is dropped silently.
            Entry entry = new Entry(apiId, emitter::tryOnError);

            Runnable task = newTask(entry, state, emitter, stillWanted, login, discard);
            // Must be set before the cancellable is registered: cancel() removes entry.task from
            // the executor queue.
            entry.task = task;

            // Registered before admission or dispatch, so a later disposal always finds the entry
            // wherever it sits.
            emitter.setCancellable(() -> {
                state.compareAndSet(PENDING, CANCELLED);
                cancel(entry);
            });

            // No API: only the executor's bounded queue limits it.
            if (apiId == null) {
                dispatch(entry);
                return;
            }

            switch (admit(entry)) {
                case DISPATCH:
                    dispatch(entry);
                    break;
                case LIMIT_REACHED:
                    warnApiLimitReached();
                    emitter.tryOnError(
                        new BackendLoginRejectedException("Too many backend logins are pending for this API", false)
                    );
                    break;
                // Parked in the API's waiting line. The finished() of a running login of the same
                // API dispatches it later.
                case WAIT:
                default:
                    break;
            }
        });
    }

    private <T> Runnable newTask(
        Entry entry,
        AtomicInteger state,
        SingleEmitter<T> emitter,
        BooleanSupplier stillWanted,
        Callable<T> login,
        Consumer<T> discard
    ) {
        return () -> {
            try {
                // The single was disposed while we were still waiting in the queue.
                if (state.get() != PENDING) {
                    return;
                }

                // Checked on the worker thread just before the login. A false answer reports
                // clientGone = true.
                if (!stillWanted.getAsBoolean()) {
                    emitter.tryOnError(
                        new BackendLoginRejectedException("Client disconnected before the backend login started", true)
                    );
                    return;
                }

                try {
                    T result = login.call();
                    // Races with disposal: exactly one of onSuccess or discard happens for a
                    // result.
                    if (state.compareAndSet(PENDING, DELIVERED)) {
                        emitter.onSuccess(result);
                    } else {
                        // Disposed while the login was running: nobody is there
                        // to receive the result, it must not leak.
                        discard.accept(result);
                    }
                } catch (Throwable t) {
                    // Dropped if the single was already disposed.
                    emitter.tryOnError(t);
                }
            } finally {
                // The concurrency slot only comes back once the login is really
                // over, even if its result is not wanted anymore.
                finished(entry);
            }
        };
    }

    public static class BackendLoginRejectedException extends RuntimeException {

        private final boolean clientGone;

        public BackendLoginRejectedException(String message, boolean clientGone) {
            super(message);
            this.clientGone = clientGone;
        }

        /**
         * True when the login was abandoned because it was no longer wanted
         * before it started.
         */
        public boolean isClientGone() {
            return clientGone;
        }
    }

    private enum Admission {
        DISPATCH,
        WAIT,
        LIMIT_REACHED,
    }

    private static final class Entry {

        final String apiId;
        final Consumer<Throwable> reject;
        Runnable task;

        Entry(String apiId, Consumer<Throwable> reject) {
            this.apiId = apiId;
            this.reject = reject;
        }
    }

    // Fields guarded by the executor's lock
    private static final class ApiState {

        int dispatched;

        final Deque<Entry> waiting = new ArrayDeque<>();
    }

    /**
     * A dispatched entry counts as running even while it still sits in the executor queue. E.g. 4
     * threads and 64 queued: an API gets 2 dispatched, then up to 32 waiting while the total
     * waiting stays under 64. The next one is refused.
     */
    private Admission admit(Entry entry) {
        synchronized (lock) {
            ApiState api = apis.computeIfAbsent(entry.apiId, ignored -> new ApiState());

            if (api.dispatched < maxRunningPerApi) {
                // Takes a share of the threads: released by finished(Entry)
                // once the login is over, whatever its outcome
                api.dispatched++;
                return Admission.DISPATCH;
            }

            // waitingTotal counts only the per-API waiting lines, not tasks already in the
            // executor queue.
            if (api.waiting.size() < maxWaitingPerApi && waitingTotal < queueCapacity) {
                // Takes a share of the queue
                api.waiting.add(entry);
                waitingTotal++;
                return Admission.WAIT;
            }

            return Admission.LIMIT_REACHED;
        }
    }

    /**
     * Submits an entry already holding its place. When the executor's queue is
     * full, the login is rejected and its slot given back.
     */
    private void dispatch(Entry entry) {
        try {
            executor.execute(entry.task);
        } catch (RejectedExecutionException e) {
            warnQueueFull();
            entry.reject.accept(new BackendLoginRejectedException("Too many backend logins are pending", false));
            // The slot given back may hand over at once to the next waiting entry of the same API.
            finished(entry);
        }
    }

    /**
     * Gives the slot back and lets the next entry of the same API enter: the
     * counter thus always depends on the actual end of the login.
     */
    private void finished(Entry entry) {
        if (entry.apiId == null) {
            return;
        }

        Entry next;
        synchronized (lock) {
            ApiState api = apis.get(entry.apiId);
            if (api == null) {
                return;
            }

            // A waiting entry inherits the slot, so dispatched is unchanged. It only drops when
            // nobody waits. State is removed at zero so the map does not keep one entry per API
            // ever seen.
            next = api.waiting.poll();
            if (next != null) {
                waitingTotal--;
            } else if (--api.dispatched == 0) {
                apis.remove(entry.apiId);
            }
        }

        // Submitted outside the lock: a dispatch may reject and re-enter.
        if (next != null) {
            dispatch(next);
        }
    }

    /**
     * Disposing the single: a waiting or queued entry leaves the queue and gives
     * its slot back, a running one cannot be stopped but its result will be
     * discarded.
     */
    private void cancel(Entry entry) {
        if (entry.apiId != null) {
            synchronized (lock) {
                ApiState api = apis.get(entry.apiId);
                // Entry does not override equals, so only this very entry is removed.
                if (api != null && api.waiting.remove(entry)) {
                    waitingTotal--;
                    // The last trace of the API is removed, like in finished().
                    if (api.dispatched == 0 && api.waiting.isEmpty()) {
                        apis.remove(entry.apiId);
                    }
                    return;
                }
            }
            // Not waiting anymore: it may still sit in the executor queue
        }

        // Returns true only for a task that never started. Its finally will never run, so the slot
        // is released here. A running task releases its own slot.
        if (executor.remove(entry.task)) {
            finished(entry);
        }
    }
}
