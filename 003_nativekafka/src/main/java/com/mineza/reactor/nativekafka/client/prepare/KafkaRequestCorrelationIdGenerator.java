package com.mineza.reactor.nativekafka.client.prepare;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Correlation ids of the requests the gateway itself sends on one broker connection. They count down from
 * Integer.MAX_VALUE, away from the ids clients count up from 0, so the two never meet on a shared connection.
 */
public class KafkaRequestCorrelationIdGenerator {

    private final AtomicInteger next = new AtomicInteger(Integer.MAX_VALUE);

    public int next() {
        return next.getAndDecrement();
    }
}
