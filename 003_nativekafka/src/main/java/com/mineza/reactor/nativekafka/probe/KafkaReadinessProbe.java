package com.mineza.reactor.nativekafka.probe;

import io.gravitee.node.api.healthcheck.Probe;
import io.gravitee.node.api.healthcheck.Result;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.IntSupplier;

import org.slf4j.Logger;

/**
 * Readiness probe that reports not ready once the Kafka server's client
 * connections reach a share of its connection limit, and ready again once they
 * fall back below a lower share. Not visible by default.
 *
 * The transitions and a failed capacity read are logged, the steady states are
 * not.
 */
public class KafkaReadinessProbe implements Probe {

    private static final Logger log = NodeLoggerFactory.getLogger(KafkaReadinessProbe.class);

    public static final String KAFKA_READINESS_PROBE_ID = "kafka-readiness";

    private final IntSupplier connections;
    private final int limit;
    private final int notReadyAt;
    private final int readyAt;

    /** Why the capacity check is off, or {@code null} when it is active. */
    private final String inertReason;

    /** Current state; switches between the two thresholds. */
    private boolean ready = true;

    /** Whether the last call could read the connection count, so an outage is logged once. */
    private boolean reading = true;

    /**
     * connections is only read when inertReason is null.
     */
    private KafkaReadinessProbe(IntSupplier connections, int limit, int notReadyAt, int readyAt, String inertReason) {
        this.connections = connections;
        this.limit = limit;
        this.notReadyAt = notReadyAt;
        this.readyAt = readyAt;
        this.inertReason = inertReason;
    }

    public static KafkaReadinessProbe active(IntSupplier connections, int limit, KafkaReadinessSettings settings) {
        return new KafkaReadinessProbe(connections, limit, settings.notReadyAt(limit), settings.readyAt(limit), null);
    }

    /** Always reports healthy, naming why the capacity check is off. */
    public static KafkaReadinessProbe inert(String reason) {
        // The null supplier is never called, because evaluate returns before reading it.
        return new KafkaReadinessProbe(null, 0, 0, 0, reason);
    }

    @Override
    public String id() {
        return KAFKA_READINESS_PROBE_ID;
    }

    @Override
    public boolean isVisibleByDefault() {
        return false;
    }

    @Override
    public boolean isRealTime() {
        return true;
    }

    @Override
    public CompletionStage<Result> check() {
        return CompletableFuture.completedFuture(evaluate());
    }

    /** Synchronized: checks share the state flags. */
    private synchronized Result evaluate() {
        if (inertReason != null) {
            return Result.healthy("%s", "capacity check off: " + inertReason);
        }
        int count;
        try {
            count = connections.getAsInt();
        } catch (RuntimeException | Error unreadable) {
            return capacityReadFailed(unreadable);
        }
        // The flag is reset only after a successful read, so the recovery is logged once per
        // outage.
        if (!reading) {
            reading = true;
            log.info("Kafka readiness: the connection count can be read again");
        }
        // Hysteresis: with limit 100 and the defaults it goes not ready at 90 and ready again at
        // 80. Counts from 81 to 89 keep the current state.
        if (ready && count >= notReadyAt) {
            ready = false;
            log.info("Kafka readiness: {}", describe(count));
        } else if (!ready && count <= readyAt) {
            ready = true;
            log.info("Kafka readiness: {}", describe(count));
        }
        // describe runs after the switch, so the text names the new state.
        return ready ? Result.healthy("%s", describe(count)) : Result.unhealthy("%s", describe(count));
    }

    /**
     * Reports ready while the connection count cannot be read; the first failure
     * of an outage is logged.
     */
    private Result capacityReadFailed(Throwable error) {
        if (reading) {
            reading = false;
            log.warn("Kafka readiness: cannot read the connection count, reporting ready until it can be read again", error);
        }
        return Result.healthy("%s", "capacity check failed, reporting ready: " + error);
    }

    private String describe(int count) {
        return "%s: %d/%d connections (not ready at %d, ready at %d)".formatted(
                ready ? "ready" : "not ready",
                count,
                limit,
                notReadyAt,
                readyAt
            );
    }
}
