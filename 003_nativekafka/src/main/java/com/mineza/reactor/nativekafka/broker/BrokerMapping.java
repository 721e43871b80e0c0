/*
 * Pairs a backend Kafka broker address with the gateway address that stands for it.
 */
package com.mineza.reactor.nativekafka.broker;

public record BrokerMapping(BrokerAddress kafkaBrokerAddress, BrokerAddress gatewayBrokerAddress) {}
