/*
 * Reads the readiness switch and two percentages from the environment, throws
 * IllegalStateException on invalid values or combinations, and turns the percentages into
 * connection counts for a given limit. Missing or blank values fall back to the defaults.
 */
package com.mineza.reactor.nativekafka.probe;

import java.util.Locale;

import org.springframework.core.env.Environment;

/**
 * The settings behind the Kafka readiness gate: an on/off switch and two
 * thresholds.
 */
public record KafkaReadinessSettings(boolean enabled, int notReadyPercent, int readyPercent) {

    public static final String ENABLED_KEY = "kafka.readiness.enabled";
    public static final String NOT_READY_PERCENT_KEY = "kafka.readiness.notReadyPercent";
    public static final String READY_PERCENT_KEY = "kafka.readiness.readyPercent";

    static final boolean DEFAULT_ENABLED = false;
    static final int DEFAULT_NOT_READY_PERCENT = 90;
    static final int DEFAULT_READY_PERCENT = 80;

    public static KafkaReadinessSettings resolve(Environment environment) {
        boolean enabled = readBoolean(environment, ENABLED_KEY, DEFAULT_ENABLED);
        int notReadyPercent = readPercent(environment, NOT_READY_PERCENT_KEY, DEFAULT_NOT_READY_PERCENT);
        int readyPercent = readPercent(environment, READY_PERCENT_KEY, DEFAULT_READY_PERCENT);
        // Together these tests enforce 1 <= readyPercent < notReadyPercent <= 100. They run even
        // when the gate is disabled, so bad thresholds throw regardless of the switch. For
        // example, 95 and 95 fail, and 80 and 90 pass.
        if (readyPercent < 1 || notReadyPercent > 100 || readyPercent >= notReadyPercent) {
            throw new IllegalStateException(
                (
                    "'%s' = %d and '%s' = %d are invalid: they must be integers with 1 <= %s < %s <= 100".formatted(
                            READY_PERCENT_KEY,
                            readyPercent,
                            NOT_READY_PERCENT_KEY,
                            notReadyPercent,
                            READY_PERCENT_KEY,
                            NOT_READY_PERCENT_KEY
                        )
                )
            );
        }
        return new KafkaReadinessSettings(enabled, notReadyPercent, readyPercent);
    }

    /** Connection count at which it reports not ready: {@code notReadyPercent}%, rounded up. */
    public int notReadyAt(int limit) {
        // Multiplying as long avoids int overflow for large limits. For example, limit 15 at 90%
        // gives 1350/100 = 13.5, rounded up to 14.
        return (int) Math.ceilDiv((long) limit * notReadyPercent, 100L);
    }

    /** Connection count at which it reports ready again: {@code readyPercent}%, rounded down. */
    public int readyAt(int limit) {
        // Rounding down keeps the result at or below the exact share; for example, limit 15 at 80%
        // gives 1200/100 = 12.
        return (int) Math.floorDiv((long) limit * readyPercent, 100L);
    }

    private static int readPercent(Environment environment, String key, int defaultValue) {
        String raw = environment.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed before parsing, so ' 85 ' reads as 85, while '85%'
            // throws.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException notAnInteger) {
            throw new IllegalStateException("'%s' must be an integer between 1 and 100, got '%s'".formatted(key, raw), notAnInteger);
        }
    }

    private static boolean readBoolean(Environment environment, String key, boolean defaultValue) {
        String raw = environment.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        // The match is case-insensitive after trimming, so 'TRUE' is accepted. Anything else, such
        // as 'yes', throws rather than falling back to the default.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalStateException("'%s' must be true or false, got '%s'".formatted(key, raw));
        };
    }
}
