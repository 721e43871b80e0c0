package com.mineza.reactor.nativekafka.virtualcluster.metadata;

import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.SingleSubject;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;

import lombok.Generated;

import org.apache.kafka.common.requests.MetadataResponse;
import org.slf4j.Logger;

/**
 * Single-flight coordinator for virtual-cluster metadata-mesh rebuilds: at most one
 * rebuild in flight plus at most one merged follow-up that later waiters join.
 * <p>
 * Rebuilds carrying an {@link Trigger#UNKNOWN_TOPIC} or {@link Trigger#LEADERLESS}
 * waiter are gated per lane: a follow-up for that lane is held until
 * {@link #GATE_WINDOW} after the start of the previous rebuild in the same lane.
 * The gate clock is a nanosecond counter supplied by the caller.
 * <p>
 * A follow-up's sender is the latest joiner's, except that a sender which replays
 * client credentials is never replaced by one that does not.
 */
final class MeshRefreshCoordinator {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(MeshRefreshCoordinator.class);

    /** Gate window per lane — see the class javadoc. */
    static final Duration GATE_WINDOW = Duration.ofSeconds(1);

    enum Trigger {
        READ,
        UNKNOWN_TOPIC,
        LEADERLESS,
        MUTATION,
    }

    private final Function<ClusterRequestSender, Single<MetadataResponse>> rebuild;
    private final Scheduler scheduler;
    private final LongSupplier nanoClock;
    private final long windowNanos;

    private Rebuild inFlight;
    private Rebuild next;

    // Gate clocks, per lane: start time of the last rebuild that carried an
    // UNKNOWN_TOPIC or LEADERLESS waiter; the *Used flags tell whether such a
    // rebuild has started yet.
    private boolean unknownTopicGateUsed;
    private long unknownTopicGateNanos;
    private boolean leaderlessGateUsed;
    private long leaderlessGateNanos;

    private boolean dirty;
    private boolean closed;

    MeshRefreshCoordinator(Function<ClusterRequestSender, Single<MetadataResponse>> rebuild,
                           Scheduler scheduler, LongSupplier nanoClock) {
        this.rebuild = rebuild;
        this.scheduler = scheduler;
        this.nanoClock = nanoClock;
        this.windowNanos = GATE_WINDOW.toNanos();
    }

    /**
     * Joins (or starts) a mesh rebuild. Waiters other than MUTATION share the
     * in-flight rebuild's result when one is running; otherwise the waiter joins
     * the pending follow-up, creating it if needed, and gets that follow-up's result.
     *
     * <p>{@link Trigger#LEADERLESS} waiters must use {@link #refreshForLeaderless}.
     */
    Single<MetadataResponse> refresh(Trigger trigger, ClusterRequestSender sender) {
        if (trigger == Trigger.LEADERLESS) {
            throw new IllegalArgumentException("use refreshForLeaderless");
        }
        return Single.defer(() -> {
            Rebuild started;
            SingleSubject<MetadataResponse> result;
            synchronized (this) {
                if (closed) {
                    return Single.error(new IllegalStateException("virtual cluster metadata refresh is closed"));
                }
                long now = nanoClock.getAsLong();
                if (inFlight != null && trigger != Trigger.MUTATION) {
                    return inFlight.result;
                }
                if (next == null && inFlight == null) {
                    // An unknown-topic follow-up waits until a window after the
                    // last unknown-topic rebuild started.
                    if (trigger == Trigger.UNKNOWN_TOPIC && withinWindow(unknownTopicGateUsed, unknownTopicGateNanos, now)) {
                        next = new Rebuild(unknownTopicGateNanos + windowNanos);
                    } else {
                        next = new Rebuild(now);
                    }
                } else if (next == null) {
                    // A rebuild is in flight: queue a follow-up that starts once it finishes.
                    next = new Rebuild(now);
                } else if (trigger != Trigger.UNKNOWN_TOPIC) {
                    // Non-topic triggers pull the pending follow-up forward to now.
                    next.notBefore = Math.min(next.notBefore, now);
                }
                next.join(trigger, sender);
                result = next.result;
                started = startNextIfDue(now);
            }
            subscribe(started);
            return result;
        });
    }

    /**
     * Joins a rebuild for a leaderless waiter: shares an in-flight rebuild's result;
     * otherwise joins or starts a follow-up, answering with {@code current} whenever
     * that follow-up is not yet due. Once closed, answers with {@code current}.
     */
    Single<MetadataResponse> refreshForLeaderless(MetadataResponse current, ClusterRequestSender sender) {
        return Single.defer(() -> {
            Rebuild started;
            Single<MetadataResponse> source;
            synchronized (this) {
                if (closed) {
                    return Single.just(current);
                }
                long now = nanoClock.getAsLong();
                if (inFlight != null) {
                    return inFlight.result;
                } else if (next != null) {
                    next.join(Trigger.LEADERLESS, sender);
                    source = next.notBefore <= now ? next.result : Single.just(current);
                } else if (withinWindow(leaderlessGateUsed, leaderlessGateNanos, now)) {
                    // Leaderless gate still closed: schedule a follow-up for when it
                    // opens and answer with the current metadata.
                    Rebuild follow = new Rebuild(leaderlessGateNanos + windowNanos);
                    follow.join(Trigger.LEADERLESS, sender);
                    next = follow;
                    source = Single.just(current);
                } else {
                    // Gate open: start a rebuild and wait for it.
                    next = new Rebuild(now);
                    next.join(Trigger.LEADERLESS, sender);
                    source = next.result;
                }
                started = startNextIfDue(now);
            }
            subscribe(started);
            return source;
        });
    }

    /** Rejects all future work and errors the pending follow-up waiters. */
    void close() {
        Rebuild cancelled;
        synchronized (this) {
            closed = true;
            cancelled = next;
            next = null;
        }
        if (cancelled != null) {
            if (cancelled.timer != null) {
                cancelled.timer.dispose();
            }
            cancelled.result.onError(new IllegalStateException("virtual cluster metadata refresh is closed"));
        }
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    private boolean withinWindow(boolean used, long gateNanos, long now) {
        return used && now - gateNanos < windowNanos;
    }

    private Rebuild startNextIfDue(long now) {
        if (closed || next == null || inFlight != null) {
            return null;
        }
        if (next.notBefore > now) {
            if (next.timer == null) {
                Rebuild armed = next;
                next.timer = scheduler.scheduleDirect(() -> onTimer(armed), next.notBefore - now, TimeUnit.NANOSECONDS);
            }
            return null;
        }
        Rebuild starting = next;
        next = null;
        if (starting.timer != null) {
            starting.timer.dispose();
        }
        if (starting.unknownTopic) {
            unknownTopicGateUsed = true;
            unknownTopicGateNanos = now;
        }
        if (starting.leaderless) {
            leaderlessGateUsed = true;
            leaderlessGateNanos = now;
        }
        inFlight = starting;
        return starting;
    }

    private void onTimer(Rebuild armed) {
        Rebuild started;
        synchronized (this) {
            if (next != armed) {
                return; // already started or cancelled on close
            }
            armed.timer = null;
            started = startNextIfDue(Math.max(nanoClock.getAsLong(), armed.notBefore));
        }
        subscribe(started);
    }

    private void subscribe(Rebuild started) {
        if (started == null) {
            return;
        }
        Single<MetadataResponse> source;
        try {
            source = rebuild.apply(started.sender);
        } catch (RuntimeException e) {
            source = Single.error(e);
        }
        source.subscribe(
            response -> finish(started, response, null),
            error -> finish(started, null, error)
        );
    }

    private void finish(Rebuild finished, MetadataResponse response, Throwable error) {
        Rebuild started;
        synchronized (this) {
            if (error == null) {
                dirty = false;
            } else if (finished.mutation) {
                // A failed mutation rebuild marks the metadata stale until a
                // later rebuild succeeds.
                dirty = true;
            }
            if (inFlight == finished) {
                inFlight = null;
            }
            started = startNextIfDue(nanoClock.getAsLong());
        }
        if (error == null) {
            finished.result.onSuccess(response);
        } else {
            log.debug("Virtual cluster metadata rebuild failed: {}", error.toString());
            finished.result.onError(error);
        }
        subscribe(started);
    }

    private static final class Rebuild {
        final SingleSubject<MetadataResponse> result = SingleSubject.create();
        long notBefore;
        boolean unknownTopic;
        boolean leaderless;
        boolean mutation;
        ClusterRequestSender sender;
        Disposable timer;

        Rebuild(long notBefore) {
            this.notBefore = notBefore;
        }

        /**
         * Merges a joiner into this rebuild: takes the joiner's sender unless that
         * would replace a sender that replays client credentials with one that
         * does not, and records the joiner's trigger.
         */
        void join(Trigger trigger, ClusterRequestSender joiner) {
            if (joiner != null && (sender == null
                || joiner.replaysClientCredentials() || !sender.replaysClientCredentials())) {
                sender = joiner;
            }
            switch (trigger) {
                case UNKNOWN_TOPIC -> unknownTopic = true;
                case LEADERLESS -> leaderless = true;
                case MUTATION -> mutation = true;
                default -> {
                    // reads carry no extra trigger flags
                }
            }
        }
    }
}
