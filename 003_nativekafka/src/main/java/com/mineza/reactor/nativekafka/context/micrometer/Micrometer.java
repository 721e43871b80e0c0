package com.mineza.reactor.nativekafka.context.micrometer;

import com.mineza.reactor.nativekafka.context.KafkaBaseExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;

import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;

/**
 * Recorder for the native Kafka metrics of one execution context. create returns either a
 * DefaultMicrometer or the shared NoopMicrometer.
 */
public interface Micrometer {
    /**
     * When enabled, the {@code kafka_*_duration} timers carry a {@code principal_name} tag.
     * Because the timer is a histogram, each extra principal name adds many series (one per
     * bucket), so it is opt-in.
     */
    String DURATIONS_PRINCIPAL_NAME_PROPERTY = "services.metrics.kafka.durations.principalName";

    void reportFetchTopicRecordBytes(Direction direction, double size);

    void reportFetchTopicRecordsTotal(Direction direction, double size);

    void reportProduceTopicRecordsTotal(Direction direction, double size);

    void reportProduceTopicRecordBytes(Direction direction, double size);

    void reportProduceTopicRecordsFailedTotal(Direction direction, Errors error, double size);

    void reportProduceTopicRecordBytesFailed(Direction direction, Errors error, double size);

    void reportFetchErrorsTotal(Direction direction, Errors error);

    void reportFetchPartitionErrorsTotal(Direction direction, Errors error);

    void reportUpstreamDuration(ApiKeys apiKey, Duration duration);
    void reportEndpointDuration(ApiKeys apiKey, Duration duration);
    void reportDownstreamDuration(ApiKeys apiKey, Duration duration);

    /**
     * Returns {@code true} when real metrics are recorded, {@code false} for the {@link NoopMicrometer}
     * fallback. Lets callers skip the work of <em>computing</em> metric inputs (e.g. summing record counts)
     * when nothing would consume them.
     */
    default boolean isEnabled() {
        // Any implementation other than NoopMicrometer counts as enabled.
        return !(this instanceof NoopMicrometer);
    }

    // Returns the Noop variant when metrics are disabled or no node/configuration is available.
    static Micrometer create(
        final Node node,
        final Configuration configuration,
        final KafkaBaseExecutionContextInternal kafkaBaseExecutionContext
    ) {
        // Metrics are on only with services.metrics.enabled set to true and both node and
        // configuration present.
        boolean isEnabled = node != null && configuration != null && configuration.getProperty("services.metrics.enabled", Boolean.class, false);
        if (!isEnabled) {
            return NoopMicrometer.getInstance();
        }
        boolean principalNameOnDurations = configuration.getProperty(DURATIONS_PRINCIPAL_NAME_PROPERTY, Boolean.class, false);
        // The context is not checked here, but DefaultMicrometer rejects a null one. It must
        // therefore be non-null whenever metrics are enabled.
        return new DefaultMicrometer(node, kafkaBaseExecutionContext, principalNameOnDurations);
    }
}
