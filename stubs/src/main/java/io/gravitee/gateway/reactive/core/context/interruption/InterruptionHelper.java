// Stand-in for the gateway host's helper telling interruptions apart from other errors.
package io.gravitee.gateway.reactive.core.context.interruption;

public final class InterruptionHelper {

    private InterruptionHelper() {}

    /** A plain interruption or one carrying a failure. */
    public static boolean isInterruption(Throwable throwable) {
        return throwable instanceof InterruptionException || throwable instanceof InterruptionFailureException;
    }

    public static boolean isInterruptionWithFailure(Throwable throwable) {
        return throwable instanceof InterruptionFailureException;
    }
}
