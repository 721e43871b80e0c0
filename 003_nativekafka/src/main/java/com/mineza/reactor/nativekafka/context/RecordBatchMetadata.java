package com.mineza.reactor.nativekafka.context;

import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.TimestampType;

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

    public RecordBatchMetadata withCompressionType(CompressionType compressionType) {
        return new RecordBatchMetadata(compressionType, timestampType, producerId, producerEpoch, baseSequence, isTransactional, partitionLeaderEpoch);
    }
}
