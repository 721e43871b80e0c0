package com.mineza.reactor.nativekafka.reporter;

/**
 * Connection state carried by a native Kafka connection metric document. The triggering error key
 * and message of the error states live on {@code Metrics#errorKey} / {@code Metrics#errorMessage}.
 */
public enum NativeKafkaConnectionStatus {
    /**
     * The name is written as the connection-status keyword and, lowercased, into the document id.
     */
    CONNECTED,
    DISCONNECTED,
    SESSION_ERROR,
    CONNECTION_ERROR,
    INTERNAL_ERROR,
}
