/*
 * Runs on each response frame and, when the connection carries a stale-leader callback, decodes
 * the body of six partition-scoped APIs, checks every partition error code, and runs the callback
 * once if any code is a stale-leader error. The request header of the originating call drives
 * decoding, because the body layout depends on its API key and version. Decoding and callback
 * failures are caught and logged at debug so the response still flows on.
 */
package com.mineza.reactor.nativekafka.virtualcluster.metadata;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.interceptor.FrameInterceptor;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.stream.IntStream;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.ListOffsetsResponseData;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.message.ShareAcknowledgeResponseData;
import org.apache.kafka.common.message.ShareFetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.ListOffsetsResponse;
import org.apache.kafka.common.requests.OffsetsForLeaderEpochResponse;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.ShareAcknowledgeResponse;
import org.apache.kafka.common.requests.ShareFetchResponse;
import org.slf4j.Logger;

/**
 * Response interceptor that runs the connection's stale-leader callback when a backend
 * returns {@code NOT_LEADER_OR_FOLLOWER} or {@code FENCED_LEADER_EPOCH} for any partition,
 * indicating that the merged metadata view is stale.
 *
 * <p>The callback is a {@link Runnable} stored on the connection context under the internal
 * attribute {@code ATTR_KAFKA_ON_STALE_LEADER}; without it the interceptor does nothing.</p>
 */
public class StaleLeaderInvalidator implements FrameInterceptor
{

    private static final Logger log = NodeLoggerFactory.getLogger(StaleLeaderInvalidator.class);

    /**
     * Codes are cached as shorts once; they widen to int when compared with the int stream values
     * in isStaleLeader.
     */
    private static final short NOT_LEADER_OR_FOLLOWER = Errors.NOT_LEADER_OR_FOLLOWER.code();
    private static final short FENCED_LEADER_EPOCH = Errors.FENCED_LEADER_EPOCH.code();

    @Override
    public void intercept(KafkaExecutionContextInternal executionContext, KafkaFrame responseFrame)
    {
        // The cast and attribute lookup sit outside the try block, so only decoding, matching and
        // the callback run are guarded.
        final KafkaConnectionContextInternal connCtx = (KafkaConnectionContextInternal) executionContext.connectionContext();
        final Runnable onStaleLeader = (Runnable) connCtx.getInternalAttribute("ATTR_KAFKA_ON_STALE_LEADER");
        if (onStaleLeader == null) {
            // No stale-leader callback registered on this connection. No-op.
            return;
        }
        try {
            // The response frame alone cannot be decoded; the request header supplies the API key
            // and version that responseBody needs.
            final RequestHeader requestHeader = executionContext.request().headerDelegate();
            // anyMatch short-circuits, so the callback runs at most once per response. For
            // example, a produce response with three partitions whose second carries
            // NOT_LEADER_OR_FOLLOWER stops at the second code and never reads the third.
            if (partitionErrors(responseFrame, requestHeader).anyMatch(StaleLeaderInvalidator::isStaleLeader)) {
                connCtx.withLogger(log).debug("{} refused a stale partition leader or leader epoch; expiring the merged metadata",
                        requestHeader.apiKey());
                // An exception thrown by the callback itself is also caught below and logged as a
                // skipped check.
                onStaleLeader.run();
            }
        }
        catch (Exception e) {
            // Best-effort: a parse failure must not abort the response chain.
            connCtx.withLogger(log).debug("Stale leader check skipped: {}", e.toString());
        }
    }

    /**
     * True only for the two codes that mean the backend refused the leader or epoch; other
     * partition errors leave the metadata alone.
     */
    private static boolean isStaleLeader(final int errorCode)
    {
        return errorCode == NOT_LEADER_OR_FOLLOWER || errorCode == FENCED_LEADER_EPOCH;
    }

    /** Streams every partition-level error code in the response. Other APIs contribute nothing. */
    private static IntStream partitionErrors(final KafkaFrame responseFrame, final RequestHeader header)
    {
        // Each case casts the decoded body to the response class matching the API key, then
        // flattens topics into partitions.
        return switch (header.apiKey()) {
            case PRODUCE -> ((ProduceResponse) responseFrame.responseBody(header)).data().responses().stream()
                    .flatMap(topic -> topic.partitionResponses().stream())
                    .mapToInt(ProduceResponseData.PartitionProduceResponse::errorCode);
            case FETCH -> ((FetchResponse) responseFrame.responseBody(header)).data().responses().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .mapToInt(FetchResponseData.PartitionData::errorCode);
            case LIST_OFFSETS -> ((ListOffsetsResponse) responseFrame.responseBody(header)).data().topics().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .mapToInt(ListOffsetsResponseData.ListOffsetsPartitionResponse::errorCode);
            case OFFSET_FOR_LEADER_EPOCH -> ((OffsetsForLeaderEpochResponse) responseFrame.responseBody(header)).data().topics().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .mapToInt(OffsetForLeaderEpochResponseData.EpochEndOffset::errorCode);
            case SHARE_FETCH -> ((ShareFetchResponse) responseFrame.responseBody(header)).data().responses().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .mapToInt(ShareFetchResponseData.PartitionData::errorCode);
            case SHARE_ACKNOWLEDGE -> ((ShareAcknowledgeResponse) responseFrame.responseBody(header)).data().responses().stream()
                    .flatMap(topic -> topic.partitions().stream())
                    .mapToInt(ShareAcknowledgeResponseData.PartitionData::errorCode);
            // Responses from any other API yield an empty stream, so anyMatch returns false and
            // the callback never runs.
            default -> IntStream.empty();
        };
    }

}
