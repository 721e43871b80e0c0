package com.mineza.reactor.nativekafka.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.OptionalInt;

import org.springframework.core.env.Environment;

/**
 * The outcome of resolving the two {@code kafka.maxConnections*} settings: the effective limit and
 * which setting produced it.
 *
 * <p>{@code value == 0} means <em>unlimited</em>. {@link #source()} names the property that produced
 * the winning value, or is {@code null} when unlimited.
 */
public record KafkaConnectionLimit(int value, String source, long maxHeapBytes) {

    /** A hard, fixed ceiling. {@code 0} disables it. */
    public static final String MAX_CONNECTIONS_KEY = "kafka.maxConnections";

    /**
     * A ceiling that scales with the max heap: each GiB of heap is worth this many connections.
     * {@code 0} disables it.
     */
    public static final String MAX_CONNECTIONS_PER_GIB_KEY = "kafka.maxConnectionsPerGiB";

    /**
     * Two to the power 30, which is 1,073,741,824 bytes.
     */
    private static final BigDecimal BYTES_PER_GIB = BigDecimal.valueOf(1L << 30);

    /**
     * Resolves the limit from the two settings, keeping the <b>lesser</b> of the two when both are
     * set.
     *
     * <p>Unset or {@code 0} on both sides means unlimited. A negative or non-integer value throws an
     * {@link IllegalStateException}.
     */
    public static KafkaConnectionLimit resolve(Environment environment, long maxHeapBytes) {
        var fixed = readKey(environment, MAX_CONNECTIONS_KEY);
        var perGiB = readKey(environment, MAX_CONNECTIONS_PER_GIB_KEY);

        int fixedLimit = fixed.orElse(0);
        // The per-GiB setting is consulted only when positive. Zero or unset disables it without
        // calling memoryRelativeLimit, which would throw.
        int memoryRelativeLimit = perGiB.orElse(0) > 0 ? memoryRelativeLimit(perGiB.getAsInt(), maxHeapBytes) : 0;

        // The fixed limit wins ties. With a fixed limit of 500 and 100 per GiB on a 5 GiB heap,
        // both give 500 and the source is kafka.maxConnections.
        if (fixedLimit > 0 && (memoryRelativeLimit == 0 || fixedLimit <= memoryRelativeLimit)) {
            return new KafkaConnectionLimit(fixedLimit, MAX_CONNECTIONS_KEY, maxHeapBytes);
        }
        if (memoryRelativeLimit > 0) {
            return new KafkaConnectionLimit(memoryRelativeLimit, MAX_CONNECTIONS_PER_GIB_KEY, maxHeapBytes);
        }
        return new KafkaConnectionLimit(0, null, maxHeapBytes);
    }

    /** {@code true} when at least one side set a ceiling. */
    public boolean isLimited() {
        return value > 0;
    }

    /**
     * {@code floor(perGiB × maxHeapGiB)}, computed in {@link BigDecimal} so the product cannot
     * overflow, then clamped to {@link Integer#MAX_VALUE}. A result below one connection is rejected.
     */
    private static int memoryRelativeLimit(int perGiB, long maxHeapBytes) {
        // With 100 per GiB and a 1.5 GiB heap (1,610,612,736 bytes) the result is 150. With 1 per
        // GiB and a 512 MiB heap, 0.5 floors to 0.
        var limit = BigDecimal.valueOf(perGiB)
            .multiply(BigDecimal.valueOf(maxHeapBytes))
            .divide(BYTES_PER_GIB, 0, RoundingMode.FLOOR)
            .min(BigDecimal.valueOf(Integer.MAX_VALUE))
            .longValue();

        // Also reached when maxHeapBytes is zero or negative.
        if (limit < 1) {
            throw new IllegalStateException(
                "'%s' = %d gives no connection with a max heap of %d bytes: raise it, or set it to 0 to turn it off"
                    .formatted(MAX_CONNECTIONS_PER_GIB_KEY, perGiB, maxHeapBytes)
            );
        }
        return (int) limit;
    }

    private static OptionalInt readKey(Environment env, String key) {
        String raw = env.getProperty(key);
        // A blank value is treated the same as an absent key.
        if (raw == null || raw.isBlank()) {
            return OptionalInt.empty();
        }
        String message = "'%s' must be a non-negative integer, got '%s'".formatted(key, raw);
        int value;
        try {
            // Surrounding whitespace is accepted. Values beyond the int range fail to parse and
            // get the same message.
            value = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException(message, e);
        }
        if (value < 0) {
            throw new IllegalStateException(message);
        }
        return OptionalInt.of(value);
    }
}
