/*
 * Drives a CooldownGate with a hand-set nanosecond clock to check that the first tryPass succeeds
 * at once and later ones only after a full window since the last pass.
 */
package com.mineza.reactor.nativekafka.virtualcluster;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class CooldownGateTest {

    @Test
    void one_call_passes_per_window_the_first_at_once() {
        AtomicLong nanos = new AtomicLong(-5);
        CooldownGate gate = new CooldownGate(Duration.ofNanos(100), nanos::get);

        assertThat(gate.tryPass()).isTrue();
        assertThat(gate.tryPass()).isFalse();
        // The first pass at -5 opens the next at -5 + 100 = 95, so 94 is refused and 95 passes.
        nanos.set(94);
        assertThat(gate.tryPass()).isFalse();
        nanos.set(95);
        assertThat(gate.tryPass()).isTrue();
        // The next window runs from the last pass.
        nanos.set(150);
        assertThat(gate.tryPass()).isFalse();
        nanos.set(195);
        assertThat(gate.tryPass()).isTrue();
    }
}
