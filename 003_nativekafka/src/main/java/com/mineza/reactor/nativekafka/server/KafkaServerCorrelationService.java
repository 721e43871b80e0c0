package com.mineza.reactor.nativekafka.server;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.ProduceRequestAcksExtractor;

import io.gravitee.node.api.configuration.Configuration;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Keeps responses in the order their requests arrived, as the Kafka protocol requires per
 * connection.
 */
@Slf4j
public class KafkaServerCorrelationService {

    public static String ATTR_INTERNAL_KAFKA_SERVER_REQUEST_TIMEOUT = "ATTR_INTERNAL_KAFKA_SERVER_REQUEST_TIMEOUT";

    private final Queue<Integer> correlationIds = new ConcurrentLinkedQueue<>();
    private final Map<Integer, KafkaExecutionContextInternal> pendingMap = new ConcurrentHashMap<>(8);

    private final Integer kafkaRequestTimeout;

    public KafkaServerCorrelationService(Configuration configuration) {
        // Timeout in milliseconds, 35000 when not configured.
        this.kafkaRequestTimeout = configuration.getProperty("kafka.requestTimeout", Integer.class, 35_000);
    }
    /**
     * Returns true if the Kafka message frame contains a response.
     *
     * Right now, only PRODUCE requests with acks set to 0 should return false.
     * False prevents the correlation id from being stored.
     *
     * @param ctx
     * @return true if the Kafka message frame contains a response
     */
    private boolean hasResponse(KafkaExecutionContextInternal ctx) {
        // A PRODUCE with acks=0 gets no response, so queueing its id would block the head forever.
        if (ctx.request().delegate().apiKey() == ApiKeys.PRODUCE) {
            short acks = ProduceRequestAcksExtractor.extractAcks(ctx.request().frame());

            log.trace("acks={}", acks);
            return acks != 0;
        }
        return true;
    }

    private void setTimeout(KafkaExecutionContextInternal ctx) {
        ctx.setInternalAttribute(ATTR_INTERNAL_KAFKA_SERVER_REQUEST_TIMEOUT, this.kafkaRequestTimeout);
    }

    /**
     * Only contexts that went through offer() carry the timeout attribute; others never time out.
     */
    private boolean isTimeout(KafkaExecutionContextInternal ctx) {
        Integer timeout = (Integer)ctx.getInternalAttribute(ATTR_INTERNAL_KAFKA_SERVER_REQUEST_TIMEOUT);
        if (timeout == null) {
            return false;
        }
        // Elapsed time counts from the context timestamp, e.g. 36000 ms after it with the default
        // 35000 is expired.
        return System.currentTimeMillis() - ctx.timestamp() > timeout;
    }
    /**
     * Stores the request correlation id in order to associate it with the response.
     * If the request does not contain a response, offer is ignored.
     *
     * @param ctx
     */
    public void offer(KafkaExecutionContextInternal ctx) {
        if (hasResponse(ctx)) {
            setTimeout(ctx);
            correlationIds.offer(ctx.correlationId());
        }
    }

    /**
     * Try to poll the correlation id of the provided context and returns true if successful.
     * If unsuccessful, the Kafka context is stored in order to be correlated with the corresponding correlation id.
     * @param ctx
     * @return true if the correlation id of the provided context has been successfully removed from the correlation ids queue
     */
    public boolean pop(KafkaExecutionContextInternal ctx) {
        int correlationId = ctx.correlationId();

        // Empty queue returns true without polling, so a response with an untracked id passes
        // straight through.
        Integer peek = correlationIds.peek();
        if (peek != null && !peek.equals(correlationId)) {
            // Out-of-order response: parked until its id reaches the head.
            pendingMap.put(correlationId, ctx);
            return false;
        }
        if (peek != null) {
            correlationIds.poll();
        }
        return true;
    }

    /**
     * Returns the parked context whose id is at the head. It leaves pendingMap here, but its id
     * stays queued.
     */
    public KafkaExecutionContextInternal nextToPop() {
        if (correlationIds.isEmpty()) {
            return null;
        }
        Integer correlationId;
        if ((correlationId = correlationIds.peek()) != null) {
            KafkaExecutionContextInternal ctx = pendingMap.remove(correlationId);
            if (ctx != null) {
                // An expired context is dropped and its id polled, so the ids behind it can move
                // up.
                if (isTimeout(ctx)) {
                    correlationIds.poll();
                    return null;
                }
                return ctx;
            }
            // The head request was sent before every parked one, so once any parked context has
            // expired the head has too and its id is polled.
            if (pendingMap.values().stream().anyMatch(this::isTimeout)) {
                correlationIds.poll();
            }
        }
        return null;
    }

    protected Collection<Integer> getCorrelationIds() {
        return correlationIds;
    }

    /**
     * Only logs leftovers; neither the queue nor pendingMap is cleared.
     */
    public void close() {
        if (log.isDebugEnabled() && !correlationIds.isEmpty()) {
            log.debug("Unresolved correlationIds: {}", correlationIds);
        }
    }
}
