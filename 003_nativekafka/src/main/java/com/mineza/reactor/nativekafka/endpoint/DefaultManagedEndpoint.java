/*
 * Holds one Kafka endpoint's name, shared configuration, broker resolver and optional backend
 * metadata max age. The constructor parses the comma-separated bootstrap servers string once into
 * a fixed address list. nextBootstrapBroker then hands out those addresses in round-robin order
 * through one shared atomic counter, so concurrent callers each advance the rotation.
 */
package com.mineza.reactor.nativekafka.endpoint;

import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorConfiguration;
import com.mineza.connector.nativekafka.endpoint.configuration.NativeKafkaEndpointConnectorSharedConfiguration;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.broker.BrokerResolver;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public final class DefaultManagedEndpoint implements ManagedEndpoint {

    private final String endpointName;
    private final NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration;
    private final List<BrokerAddress> bootstrapBrokerAddresses;
    private final BrokerResolver brokerResolver;
    /**
     * Shared by every nextBootstrapBroker call. It starts at 0, so the first call returns the
     * first configured broker.
     */
    private final AtomicInteger bootstrapSelectIndex = new AtomicInteger(0);
    /**
     * Null means no override. backendMetadataMaxAge() exposes it as an Optional.
     */
    private final Integer backendMetadataMaxAge;

    public DefaultManagedEndpoint(
        String endpointName,
        NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration,
        NativeKafkaEndpointConnectorConfiguration endpointConfiguration,
        BrokerResolver brokerResolver
    ) {
        // Passes a null max age, so endpoints built this way report no metadata age override.
        this(endpointName, sharedConfiguration, endpointConfiguration, brokerResolver, null);
    }

    public DefaultManagedEndpoint(
        String endpointName,
        NativeKafkaEndpointConnectorSharedConfiguration sharedConfiguration,
        NativeKafkaEndpointConnectorConfiguration endpointConfiguration,
        BrokerResolver brokerResolver,
        Integer backendMetadataMaxAge
    ) {
        this.endpointName = endpointName;
        this.backendMetadataMaxAge = backendMetadataMaxAge;
        this.sharedConfiguration = sharedConfiguration;
        this.brokerResolver = brokerResolver;
        // Entries are not trimmed, so "a:9092, b:9093" yields hosts "a" and " b". The resulting
        // list from toList() cannot be modified.
        this.bootstrapBrokerAddresses =
            Stream.of(endpointConfiguration.getBootstrapServers().split(","))
                .map(bootstrapServer -> {
                    String[] parts = bootstrapServer.split(":");
                    // Uses only the first two colon-separated parts. An entry without a port
                    // throws ArrayIndexOutOfBoundsException and a non-numeric port throws
                    // NumberFormatException, so construction fails.
                    return new BrokerAddress(parts[0], Integer.parseUnsignedInt(parts[1]));
                })
                .toList();
    }

    @Override
    public Optional<Integer> backendMetadataMaxAge() {
        return Optional.ofNullable(backendMetadataMaxAge);
    }

    @Override
    public BrokerAddress nextBootstrapBroker() {
        // Returns null instead of throwing when no broker is configured. With brokers [a, b],
        // successive calls return a, b, a, b and so on.
        if (bootstrapBrokerAddresses.isEmpty()) {
            return null;
        }
        // floorMod keeps the round-robin index valid once the counter wraps around
        return bootstrapBrokerAddresses.get(Math.floorMod(bootstrapSelectIndex.getAndIncrement(), bootstrapBrokerAddresses.size()));
    }
}
