package com.mineza.reactor.nativekafka.context;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.utils.ByteBufferOutputStream;

/**
 * What a rebuilt batch keeps of the original one: compression, timestamp type, producer id, epoch and sequence,
 * transactional flag and leader epoch.
 */
public record RecordBatchMetadata(
    CompressionType compressionType,
    TimestampType timestampType,
    long producerId,
    short producerEpoch,
    int baseSequence,
    boolean isTransactional,
    int partitionLeaderEpoch
) {
    /** For a partition without any batch: no compression, create time, no producer. */
    public static final RecordBatchMetadata DEFAULT = new RecordBatchMetadata(
        CompressionType.NONE,
        TimestampType.CREATE_TIME,
        RecordBatch.NO_PRODUCER_ID,
        RecordBatch.NO_PRODUCER_EPOCH,
        RecordBatch.NO_SEQUENCE,
        false,
        RecordBatch.NO_PARTITION_LEADER_EPOCH
    );

    public static RecordBatchMetadata from(RecordBatch batch) {
        return new RecordBatchMetadata(
            batch.compressionType(),
            batch.timestampType(),
            batch.producerId(),
            batch.producerEpoch(),
            batch.baseSequence(),
            batch.isTransactional(),
            batch.partitionLeaderEpoch()
        );
    }

    /**
     * A builder of one v2 data batch with this metadata, written to out from its current position. The log append
     * time is used only when the timestamp type requires it.
     */
    public MemoryRecordsBuilder builder(ByteBufferOutputStream out, long baseOffset, long logAppendTime) {
        return new MemoryRecordsBuilder(
            out,
            RecordBatch.MAGIC_VALUE_V2,
            Compression.of(compressionType).build(),
            timestampType,
            baseOffset,
            logAppendTime,
            producerId,
            producerEpoch,
            baseSequence,
            isTransactional,
            // Not a control batch
            false,
            partitionLeaderEpoch,
            out.remaining()
        );
    }

    public RecordBatchMetadata withCompressionType(CompressionType compressionType) {
        return new RecordBatchMetadata(compressionType, timestampType, producerId, producerEpoch, baseSequence, isTransactional, partitionLeaderEpoch);
    }
}
