package com.mineza.reactor.nativekafka.virtualcluster.transport;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.reactivex.rxjava3.core.Single;

/**
 * Transport abstraction for cluster mesh fan-out requests.
 *
 * <p>A specific backend broker can be targeted via {@link #send(int, BrokerAddress, KafkaFrame)}.
 */
@FunctionalInterface
public interface ClusterRequestSender {
    /**
     * Sends a request to the backend at {@code clusterIndex}, letting the transport pick whichever
     * broker it can reach.
     *
     * @param clusterIndex the backend to reach.
     * @param request      the raw Kafka request frame.
     * @return a {@link Single} that emits the raw response frame, or errors.
     */
    Single<KafkaFrame> send(int clusterIndex, KafkaFrame request);

    /**
     * Sends a request to the {@code broker} member behind {@code clusterIndex}.
     *
     * <p>By default falls back to {@link #send(int, KafkaFrame)}, ignoring {@code broker}.
     *
     * @param clusterIndex the index of the backend in the mesh.
     * @param broker       the backend to reach, or {@code null} to take whichever can be reached.
     * @param request      the raw Kafka request frame.
     * @return a {@link Single} that emits the raw response frame, or errors.
     */
    default Single<KafkaFrame> send(int clusterIndex, BrokerAddress broker, KafkaFrame request) {
        // The default drops broker. Implementations that can reach a specific member must override
        // this, or such requests land on whatever broker send(int, KafkaFrame) picks.
        return send(clusterIndex, request);
    }

    /**
     * Whether this sender replays captured client credentials to the backend.
     * Default {@code false}.
     */
    default boolean replaysClientCredentials() {
        // Callers treat false as meaning the backend sees the sender's own identity, not the
        // client's.
        return false;
    }
}
