package com.mineza.reactor.nativekafka.probe;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.IntSupplier;

/**
 * Connection-capacity gauges of the Kafka server, registered on a {@link MeterRegistry}.
 */
public final class KafkaCapacityMetrics {

    /** Gauge value: the client-connection limit the Kafka server accepts. */
    public static final String LIMIT_METER = "kafka_gateway_connection_limit";

    /** Gauge value: client connections held by the Kafka server divided by the limit. */
    public static final String USAGE_METER = "kafka_gateway_connection_usage";

    private KafkaCapacityMetrics() {}

    /**
     * The connection count is read each time the usage gauge is polled, not once here.
     */
    public static void bind(MeterRegistry registry, IntSupplier connections, int limit) {
        Gauge.builder(LIMIT_METER, () -> limit)
            .description("Maximum number of client connections the Kafka server accepts")
            .register(registry);
        // Divided in double, so a limit of 0 yields Infinity or NaN rather than throwing; 45
        // connections with limit 50 reads 0.9.
        Gauge.builder(USAGE_METER, () -> (double) connections.getAsInt() / limit)
            .description("Client connections held by the Kafka server divided by its connection limit")
            .register(registry);
    }
}
