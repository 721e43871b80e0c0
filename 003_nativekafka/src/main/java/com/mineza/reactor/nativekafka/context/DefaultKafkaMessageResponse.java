/*
 * Turns a fetch response into a message flow for policies and writes their changes back. On the
 * first use of any flow method, the response's records are read once into messages, and each
 * partition, its batches and the message count are recorded. completeMessages then collects
 * whatever messages the flow ends with. If the count matches and none changed, it leaves the
 * response alone. Otherwise it groups the messages by topic partition, rebuilds every recorded
 * partition's records from its group, and notifies the response of the change.
 */
package com.mineza.reactor.nativekafka.context;

import com.mineza.reactor.nativekafka.context.utils.RecordAdapter;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.core.MessageFlow;
import io.gravitee.gateway.reactive.core.context.OnMessagesInterceptor;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.MutableRecordBatch;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.utils.ByteBufferOutputStream;

/**
 * The records of a fetch response seen as messages. Topics named only by id (fetch v13 and later) take their name
 * from the API's topic identity registry. When a policy changed or dropped messages, each partition's records are
 * rebuilt from the messages left, keeping their original offsets, and the response is written anew.
 */
public class DefaultKafkaMessageResponse implements KafkaMessageResponseInternal {

    private final KafkaResponseInternal response;
    private final TopicIdentityRegistry topicIdentityRegistry;
    /**
     * Only partitions whose records are in memory are recorded here, and only these are rebuilt.
     */
    private final Map<TopicPartition, FetchResponseData.PartitionData> partitions = new LinkedHashMap<>();
    /**
     * All batches of each partition in fetch order, control batches included, so that rebuild can
     * copy them back.
     */
    private final Map<TopicPartition, List<MutableRecordBatch>> batches = new LinkedHashMap<>();
    private MessageFlow<KafkaMessage> messageFlow;
    /**
     * The number of messages read, compared at completion to detect drops or additions.
     */
    private int readCount;

    public DefaultKafkaMessageResponse(KafkaResponseInternal response, TopicIdentityRegistry topicIdentityRegistry) {
        this.response = response;
        this.topicIdentityRegistry = topicIdentityRegistry;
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
        // Deferred: the transformer is attached when the Completable is subscribed, not when this
        // method is called.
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

    private MessageFlow<KafkaMessage> lazyMessageFlow() {
        if (messageFlow == null) {
            messageFlow = new MessageFlow<>();
            // The cast requires the delegate to be a FetchResponse.
            List<KafkaMessage> messages = readMessages(((FetchResponse) response.delegate()).data());
            readCount = messages.size();
            messageFlow.messages(Flowable.fromIterable(messages));
        }
        return messageFlow;
    }

    private List<KafkaMessage> readMessages(FetchResponseData data) {
        List<KafkaMessage> messages = new ArrayList<>();
        for (FetchResponseData.FetchableTopicResponse topic : data.responses()) {
            String name = topicName(topic);
            for (FetchResponseData.PartitionData partition : topic.partitions()) {
                // Partitions without in-memory records add neither messages nor a rebuild entry.
                if (partition.records() instanceof MemoryRecords records) {
                    TopicPartition topicPartition = new TopicPartition(name, partition.partitionIndex());
                    partitions.put(topicPartition, partition);
                    for (MutableRecordBatch batch : records.batches()) {
                        batches.computeIfAbsent(topicPartition, tp -> new ArrayList<>()).add(batch);
                        // Control batches stay in batches for the rebuild but are never offered as
                        // messages.
                        if (batch.isControlBatch()) {
                            continue;
                        }
                        for (Record record : batch) {
                            messages.add(new DefaultKafkaMessage(record, topicPartition));
                        }
                    }
                }
            }
        }
        return messages;
    }

    private String topicName(FetchResponseData.FetchableTopicResponse topic) {
        if (topic.topic() != null && !topic.topic().isEmpty()) {
            return topic.topic();
        }
        // A null or empty name is looked up by topic id in the registry, and failing that the id's
        // string form is used.
        return topicIdentityRegistry.findById(topic.topicId()).map(TopicIdentity::name).orElse(topic.topicId().toString());
    }

    @Override
    public Completable completeMessages() {
        return Completable.defer(() -> {
            if (messageFlow == null) {
                // No flow method was called, so policies saw no messages and nothing can have
                // changed.
                return Completable.complete();
            }
            return messages().toList().flatMapCompletable(messages -> {
                // A message that is not record-backed, such as one a policy created, counts as a
                // change. E.g. 5 messages read and 1 dropped leaves 4, which differs from 5, so
                // the records are rebuilt.
                boolean unchanged = messages.size() == readCount &&
                    messages.stream().allMatch(m -> m instanceof KafkaMessageInternal internal && !internal.hasChanged());
                if (unchanged) {
                    return Completable.complete();
                }
                Map<TopicPartition, List<KafkaMessage>> byPartition = new LinkedHashMap<>();
                for (KafkaMessage message : messages) {
                    TopicPartition destination = new TopicPartition(message.topic(), message.indexPartition());
                    // Messages whose topic partition is not part of this response are left out of
                    // the output.
                    if (partitions.containsKey(destination)) {
                        byPartition.computeIfAbsent(destination, tp -> new ArrayList<>()).add(message);
                    }
                }
                // Every recorded partition is rewritten, including partitions left with no
                // messages, which keep only their control batches.
                partitions.forEach((topicPartition, partition) ->
                    partition.setRecords(rebuild(topicPartition, byPartition.getOrDefault(topicPartition, List.of())))
                );
                // Flags the response so that it is written anew rather than sent as the original
                // bytes.
                response.notifyChange();
                return Completable.complete();
            });
        });
    }

    private MemoryRecords rebuild(TopicPartition topicPartition, List<KafkaMessage> messages) {
        List<MutableRecordBatch> partitionBatches = batches.get(topicPartition);
        if (partitionBatches == null) {
            // A partition whose records held no batch has no entry here and ends up empty.
            return MemoryRecords.EMPTY;
        }
        Map<MutableRecordBatch, List<KafkaMessage>> byBatch = new IdentityHashMap<>();
        MutableRecordBatch source = null;
        for (KafkaMessage message : messages) {
            source = sourceBatch(partitionBatches, message, source);
            byBatch.computeIfAbsent(source, b -> new ArrayList<>()).add(message);
        }
        // The buffer starts at the first batch's size, at least 64 bytes, and the stream grows it
        // as needed.
        ByteBufferOutputStream out = new ByteBufferOutputStream(ByteBuffer.allocate(Math.max(partitionBatches.getFirst().sizeInBytes(), 64)));
        for (MutableRecordBatch batch : partitionBatches) {
            if (batch.isControlBatch()) {
                // Control batches are copied byte for byte, in their original position among the
                // batches.
                batch.writeTo(out);
            }
            List<KafkaMessage> batchMessages = byBatch.get(batch);
            if (batchMessages == null) {
                continue;
            }
            // Each source batch that still has messages gets a fresh batch, starting at the
            // source's base offset and max timestamp. Source batches left with no messages
            // disappear.
            MemoryRecordsBuilder builder = RecordBatchMetadata.from(batch).builder(out, batch.baseOffset(), batch.maxTimestamp());
            long nextOffset = batch.baseOffset();
            for (KafkaMessage message : batchMessages) {
                // E.g. with base offset 100, kept records at 100 and 102 and then a policy-created
                // message, the new message takes 103 and offset 101 stays a gap.
                long offset = message instanceof KafkaMessageInternal internal ? internal.kafkaRecord().offset() : nextOffset;
                builder.appendWithOffset(offset, RecordAdapter.toRecord(message));
                nextOffset = offset + 1;
            }
            builder.close();
        }
        ByteBuffer buffer = out.buffer();
        // Switches the buffer from writing to reading: the limit moves to the bytes written and
        // the position to 0.
        buffer.flip();
        return MemoryRecords.readableRecords(buffer);
    }

    /**
     * Picks the batch a message goes back into. It takes the non-control batch whose offset range
     * holds the message's record offset, else the previous message's batch, else the first
     * non-control batch, else the first batch. E.g. a new message that follows one at offset 102
     * in batch 100–104 joins that batch.
     */
    private static MutableRecordBatch sourceBatch(List<MutableRecordBatch> batches, KafkaMessage message, MutableRecordBatch previous) {
        if (message instanceof KafkaMessageInternal internal) {
            long offset = internal.kafkaRecord().offset();
            for (MutableRecordBatch batch : batches) {
                if (!batch.isControlBatch() && offset >= batch.baseOffset() && offset <= batch.lastOffset()) {
                    return batch;
                }
            }
        }
        if (previous != null) {
            return previous;
        }
        for (MutableRecordBatch batch : batches) {
            if (!batch.isControlBatch()) {
                return batch;
            }
        }
        // Reached only when every batch is a control batch.
        return batches.get(0);
    }
}
