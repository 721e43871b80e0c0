package com.mineza.reactor.nativekafka.client.authentication;

import java.util.Arrays;

/**
 * Raw SASL response bytes captured from the application client's
 * {@code SaslAuthenticate} request, kept so they can be replayed.
 *
 * <p>Security note: {@link #authBytes} for the {@code PLAIN} mechanism contains
 * the cleartext password. It must never leak to logs, metrics, or exception
 * messages. The override of {@link #toString()} redacts the byte array to
 * prevent accidental exposure.</p>
 *
 * @param mechanism SASL mechanism name (e.g. {@code "PLAIN"},
 *                  {@code "AWS_MSK_IAM"}).
 * @param authBytes raw {@code SaslAuthenticate} request payload bytes. For
 *                  {@code PLAIN} this is the NUL-separated
 *                  {@code authzid\0username\0password} token.
 */
public record DelegateSaslCredentials(String mechanism, byte[] authBytes) {
    /**
     * Null becomes an empty array, and the input is copied so later changes to the caller's array
     * cannot alter the stored credentials.
     */
    public DelegateSaslCredentials {
        authBytes = authBytes == null ? new byte[0] : Arrays.copyOf(authBytes, authBytes.length);
    }

    /**
     * Returns a fresh copy on every call so callers cannot change the stored bytes. Each call
     * allocates a new array.
     */
    public byte[] authBytes() {
        return Arrays.copyOf(authBytes, authBytes.length);
    }

    @Override
    public String toString() {
        return "DelegateSaslCredentials[mechanism=" + mechanism + ", authBytes=<redacted>]";
    }
}
