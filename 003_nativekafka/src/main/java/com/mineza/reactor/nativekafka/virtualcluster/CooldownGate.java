package com.mineza.reactor.nativekafka.virtualcluster;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Lets one caller pass per window: the first call passes, and the next passes once the window has
 * elapsed since the last pass. Safe to share between threads.
 */
public final class CooldownGate {

    private final long windowNanos;
    private final LongSupplier nanoClock;
    /** When the last call passed, in the clock's nanos; null until one has. */
    private final AtomicReference<Long> lastPassNanos = new AtomicReference<>();

    public CooldownGate(Duration window) {
        this(window, System::nanoTime);
    }

    public CooldownGate(Duration window, LongSupplier nanoClock) {
        this.windowNanos = window.toNanos();
        this.nanoClock = nanoClock;
    }

    /**
     * @return true for the caller that passes, false while the window since the last pass runs
     */
    public boolean tryPass() {
        final long now = nanoClock.getAsLong();
        final Long last = lastPassNanos.get();
        if (last != null && now - last < windowNanos) {
            return false;
        }
        // Of two callers racing past the check, only the one that swaps the value it read passes.
        return lastPassNanos.compareAndSet(last, now);
    }
}
