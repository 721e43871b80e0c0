/*
 * Holds one endpoint's name and shared configuration, and the bootstrap brokers parsed from its
 * comma-separated host:port list, which it hands out in turn.
 */
package com.mineza.reactor.nativekafka.endpoint;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;

import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class ManagedKafkaEndpoint {

    private final String endpointName;
    private final NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration;
    private final List<BrokerAddress> bootstrapBrokerAddresses;
    /**
     * Counts calls to nextBootstrapBroker; only its value modulo the list size is used.
     */
    private int bootstrapSelectIndex;

    public ManagedKafkaEndpoint(
        String endpointName,
        NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration,
        NativeKafkaEndpointConnectorConfiguration endpointConfiguration
    ) {
        this.bootstrapSelectIndex = 0;

        this.endpointName = endpointName;

        this.sharedConfiguration = sharedConfiguration;

        // "a:9092,b:9093" gives [a:9092, b:9093]. An entry without a colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException, so
        // construction fails.
        this.bootstrapBrokerAddresses =
            Stream
                .of(endpointConfiguration.getBootstrapServers().split(","))
                .map(bootstrapServer -> {
                    String[] parts = bootstrapServer.split(":");
                    return new BrokerAddress(parts[0], Integer.parseUnsignedInt(parts[1]));
                })
                .toList();
    }

    public BrokerAddress nextBootstrapBroker() {
        if (bootstrapBrokerAddresses.isEmpty()) {
            return null;
        }

        // floorMod keeps the index in range even after the counter overflows to negative: with 3
        // brokers, a counter of Integer.MIN_VALUE selects index 1. With 2 brokers, calls return 0,
        // 1, 0, …
        return bootstrapBrokerAddresses.get(Math.floorMod(bootstrapSelectIndex++, bootstrapBrokerAddresses.size()));
    }
}
