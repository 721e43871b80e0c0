/*
 * Tracks in-flight Kafka requests by correlation id, so a broker response can be matched back to
 * its execution context. put records only requests that expect a response and stamps each one with
 * the configured timeout. remove returns a context and drops it from the map. Every put also
 * sweeps out entries older than their timeout, so the map is pruned only when new requests arrive.
 */
package com.mineza.reactor.nativekafka.client;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.ProduceRequestAcksExtractor;

import io.gravitee.node.api.configuration.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.protocol.ApiKeys;

public class KafkaClientCorrelationService {

    public static String ATTR_INTERNAL_KAFKA_CLIENT_REQUEST_TIMEOUT = "ATTR_INTERNAL_KAFKA_CLIENT_REQUEST_TIMEOUT";
    private final Integer kafkaRequestTimeout;
    private final Map<Integer, KafkaExecutionContextInternal> pendingMap;

    public KafkaClientCorrelationService(Configuration configuration) {
        // The timeout is in milliseconds and is compared with elapsed wall-clock time; it defaults
        // to 35000.
        this.kafkaRequestTimeout = configuration.getProperty("kafka.requestTimeout", Integer.class, 35000);

        this.pendingMap = new ConcurrentHashMap<>();
    }

    public void put(int correlationId, KafkaExecutionContextInternal ctx) {
        // A PRODUCE with acks 0 gets no broker response, so it is never registered; otherwise only
        // the timeout sweep could remove it.
        if (hasResponse(ctx)) {
            setTimeout(ctx);
            this.pendingMap.put(correlationId, ctx);

            cleanTimeout();
        }
    }

    public KafkaExecutionContextInternal remove(int correlationId) {
        return this.pendingMap.remove(correlationId);
    }

    private boolean hasResponse(KafkaExecutionContextInternal ctx) {
        if (ctx.request().delegate().apiKey() == ApiKeys.PRODUCE) {
            short acks = ProduceRequestAcksExtractor.extractAcks(ctx.request().frame());
            return acks != 0;
        }

        return true;
    }

    private void setTimeout(KafkaExecutionContextInternal ctx) {
        ctx.setInternalAttribute(ATTR_INTERNAL_KAFKA_CLIENT_REQUEST_TIMEOUT, kafkaRequestTimeout);
    }

    private boolean isTimeout(KafkaExecutionContextInternal ctx) {
        Integer timeout = ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_CLIENT_REQUEST_TIMEOUT);
        // Contexts that have no timeout attribute never expire in the sweep.
        if (timeout == null) {
            return false;
        }
        // For example, with timestamp 1000 and timeout 35000, the entry expires once the current
        // time exceeds 36000.
        return System.currentTimeMillis() - ctx.timestamp() > timeout;
    }

    private void cleanTimeout() {
        if (!pendingMap.isEmpty()) {
            pendingMap.entrySet().removeIf(entry -> isTimeout(entry.getValue()));
        }
    }
}
