package com.mineza.reactor.nativekafka.utils;

/**
 * Bounds a client-chosen Kafka client id before it is used as a metric tag or span attribute.
 */
public final class KafkaClientId {

    static final int MAX_LENGTH = 256;
    static final String TRUNCATION_SUFFIX = "...";

    private KafkaClientId() {}

    /** The client id cut to 256 characters, marked with "..." when cut; null stays null. */
    public static String bound(String clientId) {
        if (clientId == null || clientId.length() <= MAX_LENGTH) {
            return clientId;
        }
        return clientId.substring(0, MAX_LENGTH) + TRUNCATION_SUFFIX;
    }
}
