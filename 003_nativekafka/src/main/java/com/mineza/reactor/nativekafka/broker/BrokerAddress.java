/*
 * Immutable host and port pair that locates a Kafka broker or gateway listener.
 */
package com.mineza.reactor.nativekafka.broker;

public record BrokerAddress(String host, int port) {}
