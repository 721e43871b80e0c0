/*
 * Turns each successful fetch response into per-topic metrics: a byte-size summary and a record
 * counter in the meter registry, plus a subscribe report to the execution context's metrology. It
 * runs only for FETCH requests when a registry is present, and it decodes the response with the
 * request's own header. Each topic's partitions are walked twice, once to sum bytes and once to
 * count records. Topics that carry only an id are named through the connection's topic identity
 * registry.
 */
package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.node.api.Node;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Tags;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.RequestHeader;

public class FetchMetricsFrameInterceptor extends AbstractMetricsFrameInterceptor {

    public FetchMetricsFrameInterceptor(final Direction direction, final Node node) {
        super(direction, node);
    }

    @Override
    protected void doOnIntercept(final KafkaExecutionContextInternal executionContext, final KafkaFrame frame) {
        // The response format depends on the request header, so the request's header decodes it;
        // the cast holds because appliesTo admits only FETCH.
        FetchResponse response = (FetchResponse) frame.responseBody(executionContext.request().headerDelegate());

        // A top-level error skips every topic, so failed fetches add nothing to any meter or
        // report.
        if (response.error().code() == Errors.NONE.code()) {
            FetchResponseData data = response.data();
            data
                .responses()
                .forEach(fetchableTopicResponse -> {
                    // The tags carry no topic, so all topics fetched by one principal feed the
                    // same summary and counter; Micrometer returns the existing meter when the
                    // name and tags match.
                    Tags tags = commonTags(executionContext);

                    DistributionSummary recordBytesSummary = DistributionSummary
                        .builder("kafka_" + direction.name() + "_fetch_topic_record_bytes")
                        .description("Size of fetched records in bytes")
                        .tags(tags)
                        .register(registry);

                    Counter recordsTotalCounter = Counter
                        .builder("kafka_" + direction.name() + "_fetch_topic_records_total")
                        .description("Number of records fetched")
                        .tags(tags)
                        .register(registry);

                    // Partitions with null records count as 0 bytes; for example, partitions of
                    // 100 and 250 bytes give one summary sample of 350.
                    double size = fetchableTopicResponse
                        .partitions()
                        .stream()
                        .mapToDouble(value -> value.records() != null ? value.records().sizeInBytes() : 0D)
                        .sum();
                    recordBytesSummary.record(size);

                    // A lambda cannot assign a local variable, so this mutable holder carries the
                    // count out of the forEach below.
                    AtomicInteger recordsTotal = new AtomicInteger(0);

                    fetchableTopicResponse
                        .partitions()
                        .forEach(partitionData -> {
                            if (partitionData.records() != null) {
                                // Counts records one by one by walking the record batches; the
                                // cast expects the records to be MemoryRecords.
                                Iterator<Record> records = ((MemoryRecords) partitionData.records()).records().iterator();

                                while (records.hasNext()) {
                                    recordsTotal.incrementAndGet();
                                    records.next();
                                }
                            }
                        });

                    recordsTotalCounter.increment(recordsTotal.get());
                    // Reports the topic's record count and its byte sum, cast to long, under the
                    // resolved topic name.
                    executionContext.metrology().reportSubscribe(direction, topicName(executionContext, fetchableTopicResponse), recordsTotal.get(), (long) size);
                });
        }
    }

    /** From version 13 a topic is named by its id only: its name is the one the connection's topic identities give. */
    private static String topicName(KafkaExecutionContextInternal executionContext, FetchResponseData.FetchableTopicResponse topic) {
        // A non-empty name in the response is used as is.
        if (topic.topic() != null && !topic.topic().isEmpty()) {
            return topic.topic();
        }
        // Otherwise the id is looked up; an id the registry does not know falls back to the id's
        // string form.
        return executionContext.connectionContext().topicIdentityRegistry().findById(topic.topicId()).map(TopicIdentity::name).orElse(topic.topicId().toString());
    }

    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        // Keeps the parent's registry check and admits only FETCH.
        return super.appliesTo(requestHeader) && requestHeader.apiKey() == ApiKeys.FETCH;
    }
}
