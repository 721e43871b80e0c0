package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSession;
import com.mineza.reactor.nativekafka.virtualcluster.store.ProducerIdSessionStore;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Single;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.message.ResponseHeaderData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.apache.kafka.common.requests.ResponseHeader;
import org.apache.kafka.common.utils.Crc32C;
import org.slf4j.Logger;

/**
 * Rewrites the 8 byte producer id field of every v2 (magic >= 2) {@code RecordBatch} of a
 * {@code PRODUCE} request from the
 * virtual producer id to the real per cluster producer id kept in the
 * {@link ProducerIdSessionStore}.
 * The rewritten batch also requires a fresh CRC 32C because the 4 byte CRC
 * field covers the bytes from offset 21 onwards.
 */
@RequiredArgsConstructor
public class ProduceRequestPidRewriter {

    private static final Logger log = NodeLoggerFactory.getLogger(ProduceRequestPidRewriter.class);

    /**
     * Absolute byte offset of the CRC field inside a v2 batch. The
     * v2 batch header lays out as {@code baseOffset (long) +
     * batchLength (int) + partitionLeaderEpoch (int) + magic (byte)}
     * before the CRC, so the CRC starts at byte 17.
     */
    private static final int CRC_OFFSET = 17;
    /**
     * Absolute byte offset where the CRC 32C computation starts. The
     * checksum covers the bytes from the attributes field through
     * the end of the batch.
     */
    private static final int ATTRIBUTES_OFFSET = 21;
    /**
     * Absolute byte offset of the producer id field inside a v2
     * batch. Sits past {@code baseOffset + batchLength +
     * partitionLeaderEpoch + magic + crc + attributes +
     * lastOffsetDelta + firstTimestamp + maxTimestamp} (43 bytes).
     */
    private static final int PRODUCER_ID_OFFSET = 43;
    /**
     * Absolute byte offset of the producer epoch field, immediately
     * following the 8 byte producer id.
     */
    private static final int PRODUCER_EPOCH_OFFSET = 51;

    /** Per (api, virtualPid) store used to look up the real pid per cluster. */
    private final ProducerIdSessionStore store;

    /** Outcome of one rewrite attempt. */
    public sealed interface Result {
        /** Forward the request to the broker. */
        record Forward() implements Result {
            /** Shared instance; the record has no state. */
            public static final Forward INSTANCE = new Forward();
        }

        /**
         * No usable producer id session for the target cluster. Carries
         * a synthetic {@code PRODUCE} response with
         * {@code PRODUCER_FENCED} on every partition.
         */
        record CacheMiss(KafkaFrame syntheticResponse) implements Result {}
    }

    /**
     * Walks the produce request and rewrites every v2 batch's
     * producer id from the virtual id to the real id recorded for
     * {@code targetClusterIndex}. No-op for non v2 batches.
     *
     * @param requestFrame     decoded request with mutable record sets
     * @param targetClusterIndex cluster the request will be sent to
     * @param apiId            api id used as key in the session store
     * @return a Single that yields {@link Result.Forward} when the request can proceed, or {@link Result.CacheMiss} carrying a synthetic {@code PRODUCER_FENCED} response when the session is unknown
     */
    public Single<Result> rewrite(final KafkaFrame requestFrame, final int targetClusterIndex, final String apiId) {
        final var requestHeader = requestFrame.requestHeader();
        // The cast assumes a PRODUCE frame; any other body type throws ClassCastException here.
        final var produceRequest = (ProduceRequest) requestFrame.requestBody();
        final var data = produceRequest.data();

        // Read the virtual producer id off the first batch.
        final long virtualPid = readFirstBatchProducerId(data);
        if (virtualPid == RecordBatch.NO_PRODUCER_ID) {
            // No producer id set, or no batch at all; forward unchanged.
            return Single.just(Result.Forward.INSTANCE);
        }

        // RxJava does not allow null values, so the looked-up session travels as an Optional. An
        // empty lookup becomes null only inside the synchronous overload, which treats it as a
        // miss.
        return store
            .rxGet(apiId, virtualPid)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .map(opt -> rewrite(requestHeader, data, targetClusterIndex, apiId, virtualPid, opt.orElse(null)));
    }

    /**
     * Decides whether to fence or forward for one looked-up session. Record buffers are mutated in
     * place only on the forward path; both fence paths leave the request untouched.
     */
    private static Result rewrite(
        final RequestHeader requestHeader,
        final ProduceRequestData data,
        final int targetClusterIndex,
        final String apiId,
        final long virtualPid,
        final ProducerIdSession session
    ) {
        // A session that exists but has no entry for this cluster is fenced the same way as a
        // missing session.
        if (session == null || !session.realByCluster().containsKey(targetClusterIndex)) {
            // No real producer id known for this cluster: reply with
            // PRODUCER_FENCED instead of forwarding.
            log.debug(
                "No producer id session for api={} virtualPid={} cluster={}, replying with PRODUCER_FENCED",
                apiId,
                virtualPid,
                targetClusterIndex
            );
            return new Result.CacheMiss(buildProducerFencedResponse(requestHeader, data));
        }
        // A non null transactionHomeCluster pins the producer to that
        // cluster; a PRODUCE arriving on any other cluster is fenced.
        final var home = session.transactionHomeCluster();
        // home is boxed, but targetClusterIndex is an int, so this compares by value rather than
        // by reference.
        if (home != null && home != targetClusterIndex) {
            log.debug(
                "Transaction for api={} virtualPid={} is pinned to cluster={} but PRODUCE arrived on cluster={}, replying with PRODUCER_FENCED",
                apiId,
                virtualPid,
                home,
                targetClusterIndex
            );
            return new Result.CacheMiss(buildProducerFencedResponse(requestHeader, data));
        }
        final var clusterPid = session.realByCluster().get(targetClusterIndex);
        // Every batch in the request gets this one pid and epoch, although only the first batch's
        // pid was used for the lookup.
        mutateBatches(data, clusterPid.realPid(), clusterPid.realEpoch());
        return Result.Forward.INSTANCE;
    }

    /**
     * Returns the producer id of the first batch found, scanning topics and partitions in request
     * order. Partitions whose records are not MemoryRecords, or that hold no batch, are skipped.
     * Returns -1 when nothing is found.
     */
    private static long readFirstBatchProducerId(final ProduceRequestData data) {
        for (var topicData : data.topicData()) {
            for (var partitionData : topicData.partitionData()) {
                if (!(partitionData.records() instanceof MemoryRecords records)) {
                    continue;
                }
                final var iterator = records.batches().iterator();
                if (iterator.hasNext()) {
                    final var batch = iterator.next();
                    return batch.producerId();
                }
            }
        }
        return RecordBatch.NO_PRODUCER_ID;
    }

    private static void mutateBatches(final ProduceRequestData data, final long realPid, final short realEpoch) {
        for (var topicData : data.topicData()) {
            for (var partitionData : topicData.partitionData()) {
                if (partitionData.records() instanceof MemoryRecords records) {
                    mutateRecords(records, realPid, realEpoch);
                }
            }
        }
    }

    /**
     * Patches batches in place with absolute puts, so the buffer position is left unchanged.
     * offset starts at the buffer position and advances by each batch's size, so it always points
     * at the current batch's first byte. Batches below magic 2 are not patched but still advance
     * it. Example: batches of 100 and 80 bytes at position 0 put the second pid at 143, its CRC at
     * 117, and a 59 byte checksum range starting at 121.
     */
    private static void mutateRecords(final MemoryRecords records, final long realPid, final short realEpoch) {
        final ByteBuffer buf = records.buffer();
        int offset = buf.position();
        for (var batch : records.batches()) {
            final int batchSize = batch.sizeInBytes();
            if (batch.magic() >= RecordBatch.MAGIC_VALUE_V2) {
                // These writes must come before the CRC below, which covers both fields.
                buf.putLong(offset + PRODUCER_ID_OFFSET, realPid);
                buf.putShort(offset + PRODUCER_EPOCH_OFFSET, realEpoch);
                // The 4 byte CRC field sits 17 bytes in, and the
                // checksum covers bytes from attributes through the
                // end of the batch.
                // Crc32C.compute takes an offset relative to the buffer position.
                final long crc = Crc32C.compute(buf, offset - buf.position() + ATTRIBUTES_OFFSET, batchSize - ATTRIBUTES_OFFSET);
                // The cast keeps the low 32 bits of the unsigned CRC that is held in a long.
                buf.putInt(offset + CRC_OFFSET, (int) crc);
            }
            offset += batchSize;
        }
    }

    /**
     * Builds a reply that answers every requested partition with PRODUCER_FENCED and -1 offsets,
     * keeping the same topic names and partition indexes. The request's correlation id and api
     * version are reused so the client can match and decode the reply.
     */
    private static KafkaFrame buildProducerFencedResponse(
        final RequestHeader requestHeader,
        final ProduceRequestData requestData
    ) {
        final var responseData = new ProduceResponseData().setThrottleTimeMs(0);
        final var topicResponses = new ProduceResponseData.TopicProduceResponseCollection();
        for (var topic : requestData.topicData()) {
            final var partitionResponses = new ArrayList<ProduceResponseData.PartitionProduceResponse>(
                topic.partitionData().size()
            );
            for (var partition : topic.partitionData()) {
                partitionResponses.add(
                    new ProduceResponseData.PartitionProduceResponse()
                        .setIndex(partition.index())
                        .setErrorCode(Errors.PRODUCER_FENCED.code())
                        .setBaseOffset(ProduceResponse.INVALID_OFFSET)
                        .setLogAppendTimeMs(RecordBatch.NO_TIMESTAMP)
                        .setLogStartOffset(ProduceResponse.INVALID_OFFSET)
                );
            }
            topicResponses.add(new ProduceResponseData.TopicProduceResponse().setName(topic.name()).setPartitionResponses(partitionResponses));
        }
        responseData.setResponses(topicResponses);
        final var response = new ProduceResponse(responseData);
        final var responseHeader = new ResponseHeader(
            new ResponseHeaderData().setCorrelationId(requestHeader.correlationId()),
            requestHeader.apiKey().responseHeaderVersion(requestHeader.apiVersion())
        );
        return KafkaFrame.create(
            Unpooled.wrappedBuffer(
                RequestUtils.serialize(
                    responseHeader.data(),
                    responseHeader.headerVersion(),
                    response.data(),
                    requestHeader.apiVersion()
                )
            )
        );
    }
}
