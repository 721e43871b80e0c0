/*
 * Implements every Micrometer report method as an empty body, so callers can report
 * unconditionally when metrics are off. Micrometer.create returns this one shared instance when
 * the node, configuration or metrics flag is missing, and Micrometer.isEnabled returns false for
 * it by checking the type, which lets callers skip computing metric inputs.
 */
package com.mineza.reactor.nativekafka.context.micrometer;

import com.mineza.reactor.nativekafka.context.utils.Direction;

import java.time.Duration;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;

public class NoopMicrometer implements Micrometer {

    /**
     * Eagerly created single instance; it holds no state, so one object serves every caller and
     * thread.
     */
    private final static NoopMicrometer INSTANCE = new NoopMicrometer();

    public static NoopMicrometer getInstance() {
        return NoopMicrometer.INSTANCE;
    }

    /**
     * Private so getInstance is the only way to obtain one, which keeps the instanceof check in
     * isEnabled meaningful.
     */
    private NoopMicrometer() {
    }

    /**
     * Each override below ignores its arguments and records nothing.
     */
    @Override
    public void reportFetchTopicRecordBytes(final Direction direction, final double size) {

    }

    @Override
    public void reportFetchTopicRecordsTotal(final Direction direction, final double size) {

    }

    @Override
    public void reportProduceTopicRecordsTotal(final Direction direction, final double size) {

    }

    @Override
    public void reportProduceTopicRecordBytes(final Direction direction, final double size) {

    }

    @Override
    public void reportProduceTopicRecordsFailedTotal(final Direction direction, final Errors error, final double size) {

    }

    @Override
    public void reportProduceTopicRecordBytesFailed(final Direction direction, final Errors error, final double size) {

    }

    @Override
    public void reportFetchErrorsTotal(final Direction direction, final Errors error) {

    }

    @Override
    public void reportFetchPartitionErrorsTotal(final Direction direction, final Errors error) {

    }

    @Override
    public void reportUpstreamDuration(final ApiKeys apiKey, final Duration duration) {

    }

    @Override
    public void reportEndpointDuration(final ApiKeys apiKey, final Duration duration) {

    }

    @Override
    public void reportDownstreamDuration(final ApiKeys apiKey, final Duration duration) {

    }

}
