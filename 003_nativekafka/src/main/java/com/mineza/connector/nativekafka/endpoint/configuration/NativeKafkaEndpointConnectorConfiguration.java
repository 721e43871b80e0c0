package com.mineza.connector.nativekafka.endpoint.configuration;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration of one native Kafka endpoint: the backend cluster it reaches.
 */
@Getter
@Setter
public class NativeKafkaEndpointConnectorConfiguration {

    /** Comma-separated host:port list of the backend bootstrap brokers. */
    private String bootstrapServers;
}
