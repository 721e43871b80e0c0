package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ProduceResponse;

/**
 * Reports the failed part of the {@code Produce} metrics: the records, and their bytes, that the backend
 * cluster did refuse.
 *
 * <p>The tallies built by the request phase, see {@link PendingProduceRecords}, supply the records and
 * their bytes of every refused topic-partition.</p>
 *
 * <p>Partitions answered with {@link Errors#NONE} are ignored.</p>
 */
public class ProduceResponseMetricsFrameInterceptor extends AbstractMetricsFrameInterceptor {

    public ProduceResponseMetricsFrameInterceptor(Direction direction) {
        super(direction);
    }

    @Override
    protected void doOnIntercept(KafkaExecutionContextInternal executionContext, KafkaFrame kafkaFrame) {
        String attribute = PendingProduceRecords.attributeName(direction);
        PendingProduceRecords pending = (PendingProduceRecords) executionContext.getInternalAttribute(attribute);
        if (pending == null) {
            // no records pending for this response
            return;
        }
        // Removed before the direction check, so a tracker never carries over to a later response
        // on either direction.
        executionContext.removeInternalAttribute(attribute);

        if (direction != Direction.upstream) {
            // only the upstream direction reports the refused records
            return;
        }

        // The body is decoded with the request header because parsing the response depends on the
        // request's API version.
        ProduceResponse response = (ProduceResponse) kafkaFrame.responseBody(executionContext.request().headerDelegate());
        for (ProduceResponseData.TopicProduceResponse topicResponse : response.data().responses()) {
            String topicName = topicResponse.name();
            for (ProduceResponseData.PartitionProduceResponse partitionResponse : topicResponse.partitionResponses()) {
                short errorCode = partitionResponse.errorCode();
                // Only refused partitions are reported; accepted records are counted elsewhere.
                if (errorCode == Errors.NONE.code()) {
                    continue;
                }
                // Looked up by the topic name from the response, so a blank name or a partition
                // absent from the request yields null and is skipped.
                PendingProduceRecords.Tally tally = pending.get(topicName, partitionResponse.index());
                if (tally == null) {
                    // partition not tracked by the request phase
                    continue;
                }

                // Error codes the client library does not know map to a generic error instead of
                // throwing.
                Errors error = Errors.forCode(errorCode);
                executionContext.micrometer().reportProduceTopicRecordsFailedTotal(direction, error, tally.records());
                executionContext.micrometer().reportProduceTopicRecordBytesFailed(direction, error, tally.bytes());
            }
        }
    }

    @Override
    protected boolean appliesTo(KafkaExecutionContextInternal executionContext) {
        // The tracker is only meaningful for PRODUCE, so other requests are skipped even when
        // metrics are enabled.
        return super.appliesTo(executionContext) && executionContext.request().headerDelegate().apiKey() == ApiKeys.PRODUCE;
    }
}
