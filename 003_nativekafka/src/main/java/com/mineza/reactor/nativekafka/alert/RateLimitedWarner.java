package com.mineza.reactor.nativekafka.alert;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts repeated incidents and warns about them at most once a minute, with the number since the last warning and
 * since startup.
 */
public class RateLimitedWarner {

    static final long INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final Warning warning;
    private final AtomicLong sinceLastWarning = new AtomicLong();
    private final AtomicLong total = new AtomicLong();
    private final AtomicLong lastWarning = new AtomicLong(System.nanoTime() - INTERVAL_NANOS);

    public RateLimitedWarner(Warning warning) {
        this.warning = warning;
    }

    /** Counts one incident, for the API it concerns, and warns when the last warning is a minute old. */
    public void record(String apiId, Object cause) {
        sinceLastWarning.incrementAndGet();
        long all = total.incrementAndGet();
        long now = System.nanoTime();
        long last = lastWarning.get();
        if (now - last >= INTERVAL_NANOS && lastWarning.compareAndSet(last, now)) {
            warning.warn(apiId, sinceLastWarning.getAndSet(0), all, cause);
        }
    }

    @FunctionalInterface
    public interface Warning {
        void warn(String apiId, long dropped, long total, Object cause);
    }
}
