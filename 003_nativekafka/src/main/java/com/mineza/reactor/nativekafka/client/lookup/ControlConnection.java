/*
 * Keeps one backend connection open for request and response frames and shares it among concurrent
 * sends. Each send takes the current Open under this object's lock, counts itself in flight, and
 * releases it in done. An Open that has failed or outlived MAX_LIFETIME is replaced; the old one
 * is retired and closed only once its last in-flight request ends. When nothing is in flight, a
 * timer on the scheduler closes the Open after IDLE_TIMEOUT, and any new send cancels that timer.
 * A send that fails on an Open that had already answered once is retried a single time.
 */
package com.mineza.reactor.nativekafka.client.lookup;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.transport.PreparedBackendConnection;
import com.mineza.reactor.nativekafka.virtualcluster.transport.pool.BackendKafkaConnection;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * One kept-open control connection to a backend, opened lazily and replaced once it has failed or
 * outlived {@link #MAX_LIFETIME}, and closed after sitting idle for {@link #IDLE_TIMEOUT}.
 */
public final class ControlConnection implements FrameSender {

    private static final Logger log = NodeLoggerFactory.getLogger(ControlConnection.class);

    static final Duration IDLE_TIMEOUT = Duration.ofSeconds(60);
    static final Duration MAX_LIFETIME = Duration.ofMinutes(5);

    private final String name;
    private final Supplier<Single<PreparedBackendConnection>> connector;
    private final Scheduler scheduler;
    private final LongSupplier nanoClock;

    /**
     * Guarded by this object's lock; null means the next attempt opens a new Open.
     */
    private Open current;
    /**
     * Set by close; every later attempt fails with IllegalStateException instead of opening a
     * connection.
     */
    private boolean closed;

    public ControlConnection(
        final String name,
        final Supplier<Single<PreparedBackendConnection>> connector,
        final Scheduler scheduler,
        final LongSupplier nanoClock
    ) {
        this.name = name;
        this.connector = connector;
        this.scheduler = scheduler;
        this.nanoClock = nanoClock;
    }

    @Override
    public Single<KafkaFrame> send(final Supplier<KafkaFrame> request, final Duration timeout) {
        return attempt(request, timeout).onErrorResumeNext(error -> {
            // Only failures on an Open that had already served are wrapped, so a failure on a
            // first use is passed on unchanged.
            if (error instanceof ReusedConnectionFailure reused) {
                // A failure on a reused connection is retried once on a fresh one.
                log.debug("Control connection to {} failed, retrying on a new one: {}", name, reused.getCause().toString());
                // The failed Open is flagged, so this attempt normally gets a new one. A second
                // failure is unwrapped, which gives the caller the underlying error and stops any
                // further retry.
                return attempt(request, timeout).onErrorResumeNext(retryError ->
                    Single.error(retryError instanceof ReusedConnectionFailure failure ? failure.getCause() : retryError)
                );
            }
            return Single.error(error);
        });
    }

    @Override
    public void close() {
        Open closing;
        // The Open is detached under the lock and closed after the lock is released; requests
        // still in flight on it are not waited for.
        synchronized (this) {
            closed = true;
            closing = current;
            current = null;
        }
        if (closing != null) {
            closing.close();
        }
    }

    private Single<KafkaFrame> attempt(final Supplier<KafkaFrame> request, final Duration timeout) {
        // Deferred so a lazily opened connection's failure is a failure of this attempt, where the
        // retry can catch it.
        return Single.defer(() -> {
            Open retired = null;
            final Open open;
            synchronized (this) {
                if (closed) {
                    return Single.error(new IllegalStateException("control connection to " + name + " is closed"));
                }
                final long now = nanoClock.getAsLong();
                // For example, an Open created at 0s is replaced by the first attempt made at 300s
                // or later, even while other requests are still using it.
                if (current != null && (current.failed || now - current.openedAt >= MAX_LIFETIME.toNanos())) {
                    retired = current;
                    current = null;
                }
                if (current == null) {
                    current = new Open(now);
                }
                open = current;
                // The in-flight count is raised and the idle timer is cancelled before the lock is
                // released, so neither done nor closeIfIdle can close this Open while the send is
                // starting.
                open.inFlight++;
                if (open.idleTimer != null) {
                    open.idleTimer.dispose();
                    open.idleTimer = null;
                }
            }
            // retire takes the lock itself, so it is called after the lock is released.
            if (retired != null) {
                retired.retire();
            }

            // Read before sending: it is true only if an earlier request on this Open succeeded.
            final boolean reused = open.served;
            // The cached Single opens the socket for the first subscriber, and later attempts
            // reuse that same connection; each request gets its own correlation id.
            return open.connection
                .flatMap(connection -> connection.send(connection.nextCorrelationId(), request.get()))
                .timeout(timeout.toMillis(), TimeUnit.MILLISECONDS, scheduler)
                .doOnSuccess(frame -> {
                    open.served = true;
                })
                .doOnError(error -> {
                    // A failed Open is replaced by the next attempt and closed once nothing is in
                    // flight on it.
                    open.failed = true;
                })
                .onErrorResumeNext(error -> Single.error(reused ? new ReusedConnectionFailure(error) : error))
                .doFinally(() -> done(open));
        });
    }

    private void done(final Open open) {
        final boolean closeNow;
        synchronized (this) {
            open.inFlight--;
            open.lastUsed = nanoClock.getAsLong();
            // An Open that is retired or failed is closed only when its last request finishes.
            closeNow = open.inFlight == 0 && (open.retired || open.failed);

            if (closeNow && current == open) {
                current = null;
            }
            // The idle timer is armed only for the current Open and only when nothing is in flight
            // on it.
            if (!closeNow && open.inFlight == 0 && current == open) {
                open.idleTimer = scheduler.scheduleDirect(() -> closeIfIdle(open), IDLE_TIMEOUT.toNanos(), TimeUnit.NANOSECONDS);
            }
        }
        if (closeNow) {
            open.close();
        }
    }

    private void closeIfIdle(final Open open) {
        synchronized (this) {
            // If the Open was replaced, is busy, or was used within IDLE_TIMEOUT, it stays open.
            if (
                current != open || open.inFlight > 0 || nanoClock.getAsLong() - open.lastUsed < IDLE_TIMEOUT.toNanos()
            ) {
                return;
            }
            current = null;
        }
        log.debug("Closing the idle control connection to {}", name);
        open.close();
    }

    /** A failure on a connection that had already served a request: worth one retry on a fresh one. */
    private static final class ReusedConnectionFailure extends RuntimeException {

        ReusedConnectionFailure(final Throwable cause) {
            // The exception carries no stack trace and no suppressed exceptions; it only marks a
            // failure as retryable, and the cause holds the details.
            super(cause.getMessage(), cause, false, false);
        }
    }

    private final class Open {

        final long openedAt;
        /**
         * Cached and deferred, so the connector runs on the first subscription only.
         */
        final Single<BackendKafkaConnection> connection;
        volatile boolean failed;
        volatile boolean served;
        boolean retired;
        int inFlight;
        long lastUsed;
        Disposable idleTimer;
        /**
         * Set once the connection is opened; close uses it to know whether there is a client to
         * close.
         */
        private volatile PreparedBackendConnection prepared;
        private volatile boolean closedConnection;

        Open(final long openedAt) {
            this.openedAt = openedAt;
            this.lastUsed = openedAt;
            this.connection = Single
                .defer(connector::get)
                .map(ready -> {
                    this.prepared = ready;
                    // close ran while the connection was opening: the new client is closed and the
                    // attempt fails.
                    if (closedConnection) {
                        ready.client().close();
                        throw new IllegalStateException("control connection to " + name + " closed while opening");
                    }
                    log.debug("Control connection to {} opened", name);
                    return new BackendKafkaConnection(ready.socket(), ready.frames().map(KafkaFrame.class::cast));
                })
                .cache();
        }

        void retire() {
            final boolean closeNow;
            // The outer lock is taken because inFlight is guarded by that lock.
            synchronized (ControlConnection.this) {
                retired = true;
                closeNow = inFlight == 0;
            }
            if (closeNow) {
                close();
            }
        }

        void close() {
            // The flag is set first, so a connection that is still opening sees it in the map step
            // and closes itself.
            closedConnection = true;
            if (idleTimer != null) {
                idleTimer.dispose();
            }
            final PreparedBackendConnection ready = prepared;
            if (ready != null) {
                // Subscribing to the cached Single hands back the connection that was already
                // built so it can be closed; a cached error is ignored.
                connection.subscribe(BackendKafkaConnection::close, error -> {});
                ready.client().close();
            }
        }
    }
}
