/*
 * Measures produce requests per topic before the broker sees them. For PRODUCE requests, when a
 * registry is present, it sums each topic's partition bytes into a summary, counts the topic's
 * records into a counter, and reports both as a publish to the metrology. Counts and sizes per
 * partition are gathered into one PendingProduceRecords, which is stored as an internal attribute
 * named after the direction, where the response side can read them.
 */
package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.gravitee.node.api.Node;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Tags;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.RequestHeader;

/**
 * Records the per-topic byte size and record count of produce requests. There is no error check,
 * so records are counted as sent, whatever the broker later answers; the per-partition tallies left
 * for the response ({@link PendingProduceRecords}) let it report those the broker refuses.
 */
public class ProduceMetricsFrameInterceptor extends AbstractMetricsFrameInterceptor {

    public ProduceMetricsFrameInterceptor(final Direction direction, final Node node) {
        super(direction, node);
    }

    @Override
    protected void doOnIntercept(final KafkaExecutionContextInternal executionContext, final KafkaFrame frame) {
        // Reads the request body, so no header is needed to decode it.
        ProduceRequest request = (ProduceRequest) frame.requestBody();

        ProduceRequestData data = request.data();
        // The records and bytes of each topic-partition, for the response to report those the broker refuses.
        PendingProduceRecords pending = new PendingProduceRecords();
        data
            .topicData()
            .forEach(topicProduceData -> {
                // The tags carry no topic, so all topics of one principal feed the same summary
                // and counter.
                Tags tags = commonTags(executionContext);

                DistributionSummary recordBytesSummary = DistributionSummary
                    .builder("kafka_" + direction.name() + "_produce_topic_record_bytes")
                    .description("Size of produced records in bytes")
                    .tags(tags)
                    .register(registry);

                Counter recordsTotalCounter = Counter
                    .builder("kafka_" + direction.name() + "_produce_topic_records_total")
                    .description("Number of records produced")
                    .tags(tags)
                    .register(registry);

                // Partitions with null records add 0 bytes; for example, partitions of 40 and 60
                // bytes record 100.
                double size = topicProduceData
                    .partitionData()
                    .stream()
                    .mapToDouble(value -> (value.records() != null) ? value.records().sizeInBytes() : 0D)
                    .sum();
                recordBytesSummary.record(size);

                AtomicInteger recordsTotal = new AtomicInteger(0);

                topicProduceData
                    .partitionData()
                    .forEach(partitionProduceData -> {
                        if (partitionProduceData.records() != null) {
                            Iterator<Record> records = ((MemoryRecords) partitionProduceData.records()).records().iterator();

                            // A snapshot of the topic's running total, so the difference after the
                            // loop is this partition's own count; for example, 5 before and 8
                            // after gives 3.
                            int before = recordsTotal.get();
                            while (records.hasNext()) {
                                recordsTotal.incrementAndGet();
                                records.next();
                            }
                            // Partitions with null records never reach pending, so the response
                            // side sees no entry for them.
                            pending.add(topicProduceData.name(), partitionProduceData.index(), recordsTotal.get() - before, partitionProduceData.records().sizeInBytes());
                        }
                    });

                recordsTotalCounter.increment(recordsTotal.get());
                // Reports the topic's record count and its byte sum, cast to long.
                executionContext.metrology().reportPublish(direction, topicProduceData.name(), recordsTotal.get(), (long) size);
            });
        // Stored once per request, after all topics are tallied; because the attribute name
        // depends on the direction, each direction keeps its own tallies.
        executionContext.setInternalAttribute(PendingProduceRecords.attributeName(direction), pending);
    }

    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        // Keeps the parent's registry check and admits only PRODUCE.
        return super.appliesTo(requestHeader) && requestHeader.apiKey() == ApiKeys.PRODUCE;
    }
}
