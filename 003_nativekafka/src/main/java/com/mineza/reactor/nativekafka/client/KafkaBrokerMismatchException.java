/*
 * Checked exception that carries the broker address a connection was expected to reach.
 * KafkaClient retries its connect chain once when it sees one.
 */
package com.mineza.reactor.nativekafka.client;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;

class KafkaBrokerMismatchException extends Exception {

    public final BrokerAddress expectedBrokerAddress;

    public KafkaBrokerMismatchException(BrokerAddress expectedBrokerAddress) {
        this.expectedBrokerAddress = expectedBrokerAddress;
    }
}
