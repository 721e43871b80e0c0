/*
 * Exposes the records of a Kafka produce request as a stream of KafkaMessage objects and writes
 * the final messages back into the request's record buffers. The messages are read lazily: the
 * first use of any messages API decodes every MemoryRecords partition into a MessageFlow. While
 * decoding, it records each (topic, partition) and the metadata of that partition's first batch.
 * completeMessages regroups the final message list by destination and rebuilds each partition's
 * records in stream order, using that metadata or a compression override. It then notifies the
 * wrapped request of the change. The compression getter and setter share the override with the
 * rebuild step.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.utils.RecordAdapter;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.core.MessageFlow;
import io.gravitee.gateway.reactive.core.context.OnMessagesInterceptor;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.utils.ByteBufferOutputStream;
import org.slf4j.Logger;

public class DefaultKafkaMessageRequest implements KafkaMessageRequestInternal {

    private static final Logger log = NodeLoggerFactory.getLogger(DefaultKafkaMessageRequest.class);

    /**
     * The constructor guarantees this is always a produce request, so later code does not check
     * the type again.
     */
    private final ProduceRequest kafkaProduceRequest;
    private final KafkaRequestInternal kafkaRequestInternal;
    /**
     * Stays null until the first messages API call, and completeMessages treats null as "nothing
     * was read, so nothing changed".
     */
    private MessageFlow<KafkaMessage> messageFlow;

    // Captured from the incoming request, keyed by its (topic, partition)
    private final Map<TopicPartition, RecordBatchMetadata> partitionBatchMetadata = new LinkedHashMap<>();
    // The (topic, partition) pairs of the request: they identify the legal destinations
    private final Set<TopicPartition> requestPartitions = new LinkedHashSet<>();
    /**
     * Set by compression(String). When it is non-null, it takes precedence in compression() and
     * replaces the compression of every rebuilt partition.
     */
    private CompressionType compressionOverride;
    // Set when the same (topic, partition) is declared more than once in the request
    private boolean ambiguousDestinations;

    public DefaultKafkaMessageRequest(KafkaRequestInternal kafkaRequestInternal) {
        this.kafkaRequestInternal = kafkaRequestInternal;
        // Any other request type fails here with IllegalStateException, so an instance can only
        // exist for a produce request.
        if (kafkaRequestInternal.delegate() instanceof ProduceRequest produceRequest) {
            this.kafkaProduceRequest = produceRequest;
        } else {
            throw new IllegalStateException("Unexpected Kafka request type: "
                    + kafkaRequestInternal.delegate().getClass().getName());
        }
    }

    @Override
    public Flowable<KafkaMessage> messages() {
        return lazyMessageFlow().messages();
    }

    @Override
    public void messages(Flowable<KafkaMessage> messages) {
        lazyMessageFlow().messages(messages);
    }

    @Override
    public Completable onMessages(FlowableTransformer<KafkaMessage, KafkaMessage> onMessages) {
        // The transformer is registered on the flow only when the returned Completable is
        // subscribed, not when this method is called.
        return Completable.fromRunnable(() -> lazyMessageFlow().onMessages(onMessages));
    }

    @Override
    public void registerMessagesInterceptor(OnMessagesInterceptor.MessagesInterceptor<KafkaMessage> messagesInterceptor) {
        lazyMessageFlow().registerMessagesInterceptor(messagesInterceptor);
    }

    @Override
    public void unregisterMessagesInterceptor(String id) {
        lazyMessageFlow().unregisterMessagesInterceptor(id);
    }

    /**
     * Decoding happens once, so partitions and batch metadata are captured on first use and later
     * calls return the same flow. When topicData is null, the new flow is left without messages.
     */
    protected final MessageFlow<KafkaMessage> lazyMessageFlow() {
        if (messageFlow == null) {
            messageFlow = new MessageFlow<>();
            ProduceRequestData.TopicProduceDataCollection topicData = kafkaProduceRequest.data().topicData();
            if (topicData != null) {
                // Every record is decoded into a list at this point, before anyone consumes the
                // Flowable.
                messageFlow.messages(Flowable.fromIterable(readMessages(topicData)));
            }
        }
        return messageFlow;
    }

    private List<KafkaMessage> readMessages(ProduceRequestData.TopicProduceDataCollection topicData) {
        List<KafkaMessage> kafkaMessages = new ArrayList<>();
        for (ProduceRequestData.TopicProduceData topicProduceData : topicData) {
            for (ProduceRequestData.PartitionProduceData partitionProduceData : topicProduceData.partitionData()) {
                // Partitions whose records are not MemoryRecords are skipped. They produce no
                // messages and are not added to requestPartitions, so messages can never be routed
                // to them.
                if (partitionProduceData.records() instanceof MemoryRecords partitionRecords) {
                    TopicPartition topicPartition = new TopicPartition(topicProduceData.name(), partitionProduceData.index());
                    readPartition(topicPartition, partitionRecords, kafkaMessages);
                }
            }
        }
        return kafkaMessages;
    }

    private void readPartition(TopicPartition topicPartition, MemoryRecords partitionRecords, List<KafkaMessage> kafkaMessages) {
        // Same (topic, partition) declared twice in the request: from now on destinations are ambiguous
        if (!requestPartitions.add(topicPartition)) {
            ambiguousDestinations = true;
        }
        MemoryRecords records = MemoryRecords.readableRecords(partitionRecords.buffer());
        for (MutableRecordBatch batch : records.batches()) {
            // Only the first batch of a partition provides its metadata, so later batches with
            // different settings do not affect the rebuild. When a partition is declared twice,
            // the first declaration's metadata is kept.
            partitionBatchMetadata.computeIfAbsent(topicPartition, tp -> RecordBatchMetadata.from(batch));
            for (org.apache.kafka.common.record.Record record : batch) {
                // Each record becomes one message tagged with its source (topic, partition), and
                // that tag later decides where the message is written back.
                kafkaMessages.add(new DefaultKafkaMessage(record, topicPartition));
            }
        }
    }

    @Override
    public Completable completeMessages() {
        return Completable.defer(() -> {
            if (messageFlow == null) {
                // Accessor only, if the message flow has not been lazy initialized, it has not been updated
                return Completable.complete();
            }
            // The whole stream, including any transformations applied by interceptors, is
            // collected before any decision is made.
            return messages().toList().flatMapCompletable(messages -> {
                if (messages.isEmpty()) {
                    // An empty result is an error rather than an empty payload. For example, if a
                    // transformer filtered out every message, completion fails.
                    return Completable.error(new IllegalStateException("No messages to complete. MessageRequest should contain at least one message."));
                }

                // If _all_ messages are KafkaMessageInternal and none changed, skip completion (original record is preserved).
                boolean allUnchanged = messages.stream()
                    .noneMatch(m -> m instanceof KafkaMessageInternal kafkaMessage && kafkaMessage.hasChanged()
                        || !(m instanceof KafkaMessageInternal));
                // The result is true only if every message is a KafkaMessageInternal that reports
                // no change. A single message of another type counts as changed and forces a
                // rebuild. Example: three untouched records mean the buffers are kept as they are
                // and notifyChange is not called.
                if (allUnchanged) {
                    return Completable.complete();
                }

                // This check runs only after the unchanged shortcut, so duplicate partitions are
                // accepted as long as nothing changed. With duplicates, one destination key would
                // stand for two record sets.
                if (ambiguousDestinations) {
                    return Completable.error(new IllegalStateException(
                        "Cannot complete messages: several topics of the produce request share the same name and partition"));
                }

                // Legal destinations = the local (topic, partition) pairs of the request
                Map<TopicPartition, List<KafkaMessage>> messagesByDestination = groupByDestination(messages);

                // Rebuild the records of each partition of the request, from beginning to end:
                // the order of the messages set through the messages API is the order used for the payload.
                kafkaProduceRequest
                    .data()
                    .topicData()
                    .forEach(topicProduceData -> topicProduceData
                        .partitionData()
                        .forEach(partitionProduceData ->
                            rebuildPartition(topicProduceData.name(), partitionProduceData, messagesByDestination)
                        )
                    );

                // Called only after every partition has been rewritten, so the wrapped request
                // sees the complete new data.
                kafkaRequestInternal.notifyChange();
                return Completable.complete();
            });
        });
    }

    private void rebuildPartition(
        String topicName,
        ProduceRequestData.PartitionProduceData partitionProduceData,
        Map<TopicPartition, List<KafkaMessage>> messagesByDestination
    ) {
        if (partitionProduceData.records() instanceof MemoryRecords records) {
            // Every MemoryRecords partition is rewritten, including one whose messages were all
            // removed or moved elsewhere. Such a partition receives a record set with no records.
            TopicPartition topicPartition = new TopicPartition(topicName, partitionProduceData.index());
            RecordBatchMetadata metadata = effectiveBatchMetadata(topicPartition);

            // Records are always written in format v2 (magic 2)
            ByteBufferOutputStream out = new ByteBufferOutputStream(ByteBuffer.allocate(records.sizeInBytes()));
            MemoryRecordsBuilder recordsBuilder = metadata.builder(out, 0L, System.currentTimeMillis());

            // Messages are appended in the order they had in the final stream, not in the order of
            // the original records.
            for (KafkaMessage msg : messagesByDestination.getOrDefault(topicPartition, List.of())) {
                recordsBuilder.append(RecordAdapter.toRecord(msg));
            }
            partitionProduceData.setRecords(recordsBuilder.build());
        }
    }

    @Override
    public String compression() {
        // The order of precedence is: the override first, then the request's own first batch if
        // the messages were never read, and otherwise the first captured partition metadata. NONE
        // is used when there is no batch at all.
        if (compressionOverride != null) {
            return compressionOverride.name;
        }
        if (messageFlow == null) {
            // Reading the compression this way avoids building the message flow, which would
            // decode every record.
            return firstBatchCompression();
        }
        return partitionBatchMetadata
            .values()
            .stream()
            .findFirst()
            .map(metadata -> metadata.compressionType().name)
            .orElse(CompressionType.NONE.name);
    }

    private String firstBatchCompression() {
        ProduceRequestData.TopicProduceDataCollection topicData = kafkaProduceRequest.data().topicData();
        if (topicData != null) {
            for (ProduceRequestData.TopicProduceData topicProduceData : topicData) {
                for (ProduceRequestData.PartitionProduceData partitionProduceData : topicProduceData.partitionData()) {
                    if (partitionProduceData.records() instanceof MemoryRecords partitionRecords) {
                        // The method returns at the first batch found across all partitions, and a
                        // partition without batches is passed over.
                        for (MutableRecordBatch batch : MemoryRecords.readableRecords(partitionRecords.buffer()).batches()) {
                            return RecordBatchMetadata.from(batch).compressionType().name;
                        }
                    }
                }
            }
        }
        return CompressionType.NONE.name;
    }

    @Override
    public void compression(String compressionType) {
        // CompressionType.forName throws IllegalArgumentException for an unknown name, so a failed
        // call leaves any previous override unchanged.
        this.compressionOverride = CompressionType.forName(compressionType);
    }

    /**
     * Routes messages to the partitions of the request using their topic and partition.
     * Messages in partitions that are not part of the request are dropped, having no legal destination.
     */
    private Map<TopicPartition, List<KafkaMessage>> groupByDestination(List<KafkaMessage> messages) {
        Map<TopicPartition, List<KafkaMessage>> messagesByDestination = new HashMap<>();
        long dropped = 0;
        for (KafkaMessage msg : messages) {
            TopicPartition destination = destinationOf(msg);
            // Example: the request holds orders/0 and orders/1, and a message rewritten to
            // orders/2 is counted as dropped and is not written anywhere.
            if (destination == null || !requestPartitions.contains(destination)) {
                // No (topic, partition) identification, or partition not declared in the request
                dropped++;
                continue;
            }
            // Within each destination, messages keep their stream order because they are appended
            // as they are met.
            messagesByDestination.computeIfAbsent(destination, tp -> new ArrayList<>()).add(msg);
        }
        if (dropped > 0) {
            log.warn("{} message(s) dropped: their topic and partition are not part of the produce request", dropped);
        }
        return messagesByDestination;
    }

    private TopicPartition destinationOf(KafkaMessage message) {
        // A message with a non-blank topic is routed by its own topic and partition index, even if
        // that pair was not in the request. Such a message is dropped by the caller.
        if (message.topic() != null && !message.topic().isBlank()) {
            return new TopicPartition(message.topic(), message.indexPartition());
        }
        // Messages without topic are routed to the first request partition with the same index
        return requestPartitions
            .stream()
            .filter(tp -> tp.partition() == message.indexPartition())
            .findFirst()
            .orElse(null);
    }

    private RecordBatchMetadata effectiveBatchMetadata(TopicPartition topicPartition) {
        // A partition with no captured batch, such as one that held no batches, uses
        // RecordBatchMetadata.DEFAULT. An override changes only the compression type and keeps the
        // other metadata.
        RecordBatchMetadata metadata = partitionBatchMetadata.getOrDefault(topicPartition, RecordBatchMetadata.DEFAULT);
        return compressionOverride != null ? metadata.withCompressionType(compressionOverride) : metadata;
    }
}
