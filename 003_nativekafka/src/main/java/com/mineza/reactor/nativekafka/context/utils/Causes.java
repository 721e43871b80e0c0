package com.mineza.reactor.nativekafka.context.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class Causes {

    /**
     * Number of cause steps walked before switching to the cycle-guarded walk.
     */
    static final int MAX_DEPTH = 32;

    private Causes() {}

    /**
     * Walks the Throwable cause chain and returns the deepest (most specific) cause.
     *
     * <p>Two guards protect the walk:
     * <ul>
     *   <li><b>Self-cause</b>: when {@code cause == current}, return immediately.</li>
     *   <li><b>Depth cap</b>: when the walk exceeds {@link #MAX_DEPTH}, continue from
     *       whatever was reached with an identity-set guarded walk.</li>
     * </ul>
     *
     * The self-cause check catches the pattern {@code public Throwable getCause() { return this; }}.
     * It cannot catch chains like {@code A -> B -> A} (mutual cycles); the guarded walk stops
     * on those instead of looping forever.
     */
    public static Throwable mostSpecific(Throwable error) {
        // Fast path: one loop handles the common case
        Throwable root = error;
        // Precondition: error is non-null, since getCause() is called on it. A plain chain longer
        // than MAX_DEPTH is not cut short: the guarded walk resumes where this loop stopped, so 40
        // causes still reach the last one.
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            Throwable cause = root.getCause();
            if (cause == null || cause == root) {
                return root;
            }
            root = cause;
        }
        // Guarded path: deep chain or possible cycle, tracked with an identity set
        return mostSpecificGuarded(root);
    }

    /**
     * Uses an identity set, so distinct throwables whose equals() says they match still count as
     * separate steps. Stops at the first cause already seen and returns the throwable that points
     * back to it. For example, A -> B -> A returns B.
     */
    private static Throwable mostSpecificGuarded(Throwable from) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable root = from;
        seen.add(root);
        for (Throwable cause = root.getCause(); cause != null && seen.add(cause); cause = root.getCause()) {
            root = cause;
        }
        return root;
    }
}
