package com.mineza.reactor.nativekafka.virtualcluster.transport.pool;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.reactivex.rxjava3.subjects.SingleSubject;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * One multiplexed connection to a backend Kafka node. Correlates in-flight requests with responses by
 * their correlation id, so concurrent calls on the same socket are safe as long as their ids differ;
 * a request whose id is already in flight is rejected (see {@link #sendWithId}).
 */
public final class BackendKafkaConnection {

    private static final Logger log = NodeLoggerFactory.getLogger(BackendKafkaConnection.class);

    private final NetSocket socket;
    private final Map<Integer, SingleSubject<KafkaFrame>> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final CompletableSubject closedSignal = CompletableSubject.create();
    private volatile boolean closeWhenIdle;
    private final Disposable frameSubscription;
    private final AtomicInteger correlationIdCounter =
        new AtomicInteger(0);

    /**
     * @param socket backend socket, already connected
     * @param frames frames read from the backend
     */
    public BackendKafkaConnection(NetSocket socket, Flowable<KafkaFrame> frames) {
        this.socket = socket;
        // Terminal handling is deliberately asymmetric. The frame stream's completion is ignored —
        // the socket's close handler is the single, authoritative close signal. A stream *error*,
        // however, closes the connection: silently swallowing it would leave pending requests
        // waiting forever on a dead decoder.
        this.frameSubscription = frames.subscribe(
            this::routeResponse,
            err -> closeWith(new IllegalStateException("backend frame stream errored", err)),
            () -> log.debug("backend frame stream completed; ignoring (closeHandler is the real close signal)")
        );
        socket.closeHandler(v -> closeWith(new IllegalStateException("backend socket closed by peer")));
    }

    /**
     * Sends a request that already carries its correlation id. The connection reads the id from
     * the frame, registers it as in-flight, and writes the frame unchanged.
     */
    public Single<KafkaFrame> send(KafkaFrame request) {
        // Deferred so the id is read and registered once per subscription, not when send() is
        // called. Each resubscription therefore registers its own waiter.
        return Single.defer(() -> {
            int correlationId;
            try {
                correlationId = request.requestCorrelationId();
            } catch (Exception e) {
                return Single.error(new IllegalArgumentException("could not read request correlation id", e));
            }
            return sendWithId(correlationId, request);
        });
    }

    /**
     * Sends a request under a caller-chosen correlation id, stamping that id onto the frame first. Use
     * this when the caller needs the id before the request is built; {@link #send(KafkaFrame)} is the
     * overload when the id is already on the frame.
     */
    public Single<KafkaFrame> send(int correlationId, KafkaFrame request) {
        return Single.defer(() -> {
            // Writes the id as a 4-byte int at byte offset 8 of the frame's own buffer, so the
            // caller's frame carries the new id afterwards. The id is stamped inside defer, so a
            // resubscription stamps it again before registering.
            request.all().setInt(8, correlationId);
            return sendWithId(correlationId, request);
        });
    }

    /** Returns a fresh, connection-scoped correlation id for callers that build a frame with {@link #send(int, KafkaFrame)}. */
    public int nextCorrelationId() {
        // Starts at 0 and wraps to negative values past Integer.MAX_VALUE. A repeated id only
        // fails if the earlier request with that id is still in flight.
        return correlationIdCounter.getAndIncrement();
    }

    private Single<KafkaFrame> sendWithId(int correlationId, KafkaFrame request) {
        if (closed.get()) {
            return Single.error(new IllegalStateException("backend connection is closed"));
        }
        SingleSubject<KafkaFrame> waiter = SingleSubject.create();
        // putIfAbsent is atomic, so of two concurrent sends with the same id exactly one
        // registers. The loser fails without touching the winner's entry.
        SingleSubject<KafkaFrame> previous = pending.putIfAbsent(correlationId, waiter);
        if (previous != null) {
            return Single.error(new IllegalStateException(
                "correlation id " + correlationId + " is already in flight on this backend connection"));
        }
        // putIfAbsent may have landed in pending just after closeWith() swept it; re-check so a
        // late-registered caller doesn't wait forever on a map that won't be swept again.
        if (closed.get()) {
            pending.remove(correlationId, waiter);
            return Single.error(new IllegalStateException("backend connection closed during send"));
        }
        // The waiter is registered before the write, so a response that arrives as soon as the
        // bytes leave is routed rather than dropped as an orphan.
        return socket.rxWrite(BufferInternal.buffer(request.all()))
            .andThen(waiter)
            .doFinally(() -> {
                // Remove the waiter this caller registered, not whatever currently holds the key:
                // a plain remove(key) here could evict a *different* caller's subsequent in-flight
                // request that reuses the same id before this one's terminal signal fires.
                pending.remove(correlationId, waiter);
                // A request is now complete (success or failure); if the connection is being
                // drained and nothing else is in flight, release the socket.
                if (closeWhenIdle && pending.isEmpty()) {
                    close();
                }
            });
    }

    public boolean isOpen() {
        return !closed.get();
    }

    /**
     * Requests that this connection close as soon as no requests remain in flight. If nothing is
     * outstanding it closes immediately.
     */
    public void closeWhenIdle() {
        // The flag is set before pending is checked, and doFinally removes its entry before
        // reading the flag. Whichever runs last therefore sees the other's write and closes.
        closeWhenIdle = true;
        if (pending.isEmpty()) {
            close();
        }
    }

    /**
     * Completes when this connection closes for any reason (requested via {@link #close()}/{@link #closeWhenIdle()},
     * a stream fault, or the peer dropping the socket). Lets the pool release resources keyed to the
     * connection's lifetime.
     */
    public Completable onClose() {
        // hide() keeps callers from casting back to the subject and completing it themselves.
        return closedSignal.hide();
    }

    /** Number of requests currently awaiting a response; lets callers (e.g. the idle sweeper) tell idle from busy. */
    public int inFlight() {
        return pending.size();
    }

    public void close() {
        closeWith(new IllegalStateException("backend connection closed by gateway"));
    }

    private void routeResponse(KafkaFrame frame) {
        int correlationId = frame.responseCorrelationId();
        // Removing the entry on response frees the id for reuse at once. The later remove(id,
        // waiter) in doFinally then finds nothing to do.
        SingleSubject<KafkaFrame> waiter = pending.remove(correlationId);
        if (waiter == null) {
            // A response with no matching in-flight request is an anomaly worth surfacing.
            log.warn("Received orphan kafka response with correlation id {} — no in-flight request matches it; dropping", correlationId);
            return;
        }
        waiter.onSuccess(frame);
    }

    private void closeWith(Throwable cause) {
        // closeWith can be reached from close(), a stream error and the socket close handler. The
        // CAS lets only the first caller run the teardown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Stop pulling frames from a read stream that is no longer usable.
        if (frameSubscription != null && !frameSubscription.isDisposed()) {
            frameSubscription.dispose();
        }
        // `closed` was just published before this sweep, so any send() that already registered in
        // `pending` is caught here, and any send() arriving after this point is rejected up front —
        // see the re-check in sendWithId. A single sweep is therefore complete.
        //
        // Remove each entry atomically before erroring its waiter, so each waiter is failed at most once.
        for (Integer id : new ArrayList<>(pending.keySet())) {
            SingleSubject<KafkaFrame> waiter = pending.remove(id);
            if (waiter != null) {
                waiter.onError(cause);
            }
        }
        // A close error is only logged. By this point the connection already counts as closed.
        socket.close().subscribe(
            () -> { },
            err -> log.debug("Backend socket close error (ignored): {}", err.toString())
        );
        // Completes only after every waiter has been failed, so onClose subscribers see an empty
        // pending map.
        closedSignal.onComplete();
    }
}
