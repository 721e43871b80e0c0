/*
 * Records Kafka gateway metrics in a Micrometer MeterRegistry: record sizes go to distribution
 * summaries, record and error counts to counters, and per-leg latencies to timers. Counters and
 * summaries are built lazily on the first call for a given name, or name plus error, and cached in
 * two concurrent maps, so later calls only record on the cached meter. Timers come from three
 * providers built in the constructor, which resolve a timer for the tag set of each call. All
 * meters carry the node's application tag; the principal name is read from the shared execution
 * context.
 */
package com.mineza.reactor.nativekafka.context.micrometer;

import com.mineza.reactor.nativekafka.context.KafkaBaseExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.utils.Direction;

import io.gravitee.node.api.Node;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.vertx.micrometer.backends.BackendRegistries;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jetbrains.annotations.NotNull;

public class DefaultMicrometer implements Micrometer {

    protected final String APPLICATION_TAG = "application";
    protected final String PRINCIPAL_NAME_TAG = "principal_name";
    protected final String API_KEY_TAG = "api_key";
    protected final String ERROR_TAG = "error";
    /**
     * Only reportDuration uses this, and only when the principal tag is enabled and the context
     * has no principal.
     */
    private static final String UNKNOWN_PRINCIPAL_NAME = "unknown";
    private final Node node;
    private final KafkaBaseExecutionContextInternal kafkaBaseExecutionContext;
    /**
     * Set once at construction and read only by reportDuration; the counters add the principal
     * whenever the context has one.
     */
    private final boolean principalNameOnDurations;
    /**
     * Keyed by meter name, which already contains the direction, so each direction gets its own
     * summary.
     */
    private final Map<String, DistributionSummary> micrometerDistributionSummaryMap = new ConcurrentHashMap<>();
    /**
     * Holds both plain counters, keyed by name, and error counters, keyed by name + "|" + error
     * name, so a failed-produce counter for each error sits under its own key.
     */
    private final Map<String, Counter> micrometerCounterMap = new ConcurrentHashMap<>();
    private final MeterRegistry registry;
    /**
     * Built once in the constructor with name, description and percentiles fixed; each call only
     * adds tags.
     */
    private final Meter.MeterProvider<Timer> upstreamDurationProvider;
    private final Meter.MeterProvider<Timer> endpointDurationProvider;
    private final Meter.MeterProvider<Timer> downstreamDurationProvider;

    // Percentiles published by the duration timers and distribution summaries.
    private static final double[] PERCENTILES = { 0.5, 0.95, 0.99 };

    public DefaultMicrometer(
        final Node node,
        final KafkaBaseExecutionContextInternal kafkaBaseExecutionContext,
        boolean principalNameOnDurations
    ) {
        // If no default backend registry exists, getDefaultNow yields null and the delegating
        // constructor's requireNonNull throws NullPointerException, so this only works once
        // metrics are set up.
        this(node, kafkaBaseExecutionContext, principalNameOnDurations, BackendRegistries.getDefaultNow());
    }

    /**
     * Lets the caller supply the {@link MeterRegistry} instead of the {@code BackendRegistries} default.
     */
    DefaultMicrometer(
        final Node node,
        final KafkaBaseExecutionContextInternal kafkaBaseExecutionContext,
        boolean principalNameOnDurations,
        final MeterRegistry registry
    ) {
        this.node = Objects.requireNonNull(node, "node must not be null");
        this.kafkaBaseExecutionContext = Objects.requireNonNull(kafkaBaseExecutionContext, "kafkaBaseExecutionContext must not be null");
        this.principalNameOnDurations = principalNameOnDurations;
        this.registry = Objects.requireNonNull(registry, "registry must not be null");
        // withRegistry binds the builder to the registry without registering a meter; a timer is
        // registered the first time a given tag set is used.
        this.upstreamDurationProvider = Timer
            .builder("kafka_upstream_duration")
            .description("Time spent on the gateway before the request is forwarded to target cluster")
            .publishPercentiles(PERCENTILES)
            .minimumExpectedValue(Duration.ofNanos(1))
            .withRegistry(registry);
        this.endpointDurationProvider = Timer
            .builder("kafka_endpoint_duration")
            .description("Time spent on endpoint kafka cluster")
            .publishPercentiles(PERCENTILES)
            .minimumExpectedValue(Duration.ofNanos(1))
            .withRegistry(registry);
        this.downstreamDurationProvider = Timer
            .builder("kafka_downstream_duration")
            .description("Time spent on the gateway before the response is forwarded to client")
            .publishPercentiles(PERCENTILES)
            .minimumExpectedValue(Duration.ofNanos(1))
            .withRegistry(registry);
    }

    @NotNull
    private Tags getCommonTags() {
        Tags tags = getLowCardinalityTags();
        // With no principal the tags hold just the application tag; counters built then keep that
        // tag set, since tags are resolved only when the meter is first created.
        if (kafkaBaseExecutionContext.principal() != null) {
            tags = tags.and(Tag.of(PRINCIPAL_NAME_TAG, kafkaBaseExecutionContext.principal().getName()));
        }
        return tags;
    }

    @NotNull
    private Tags getLowCardinalityTags() {
        return Tags.of(Tag.of(APPLICATION_TAG, node.application()));
    }

    @Override
    public void reportFetchTopicRecordBytes(Direction direction, double size) {
        String distributionSummaryName = "kafka_" + direction.name() + "_fetch_topic_record_bytes";
        // On a ConcurrentHashMap, computeIfAbsent runs the builder at most once per key, so
        // concurrent first calls share one summary; register also returns an existing meter with
        // the same name and tags.
        DistributionSummary ds = micrometerDistributionSummaryMap.computeIfAbsent(distributionSummaryName, name ->
            DistributionSummary
                .builder(name)
                .description("Size of fetched records in bytes")
                .publishPercentiles(PERCENTILES)
                .tags(getLowCardinalityTags())
                .register(registry)
        );
        ds.record(size);
    }

    @Override
    public void reportFetchTopicRecordsTotal(Direction direction, double size) {
        String counterName = "kafka_" + direction.name() + "_fetch_topic_records_total";
        // The principal tag is taken from the context when this counter is first created and
        // reused for every later call on this instance.
        Counter counter = micrometerCounterMap.computeIfAbsent(counterName, name ->
            Counter.builder(name).description("Number of records fetched").tags(getCommonTags()).register(registry)
        );
        // The size argument is a record count, added as a double, so one call can add many records
        // at once.
        counter.increment(size);
    }

    @Override
    public void reportProduceTopicRecordsTotal(Direction direction, double size) {
        String counterName = "kafka_" + direction.name() + "_produce_topic_records_total";
        Counter counter = micrometerCounterMap.computeIfAbsent(counterName, name ->
            Counter.builder(name).description("Number of records produced").tags(getCommonTags()).register(registry)
        );
        counter.increment(size);
    }

    @Override
    public void reportProduceTopicRecordBytes(final Direction direction, final double size) {
        String distributionSummaryName = "kafka_" + direction.name() + "_produce_topic_record_bytes";
        DistributionSummary ds = micrometerDistributionSummaryMap.computeIfAbsent(distributionSummaryName, name ->
            DistributionSummary
                .builder(name)
                .description("Size of produced records in bytes")
                .publishPercentiles(PERCENTILES)
                .tags(getLowCardinalityTags())
                .register(registry)
        );
        ds.record(size);
    }

    @Override
    public void reportProduceTopicRecordsFailedTotal(Direction direction, Errors error, double size) {
        String counterName = "kafka_" + direction.name() + "_produce_topic_records_failed_total";
        // The map key includes the error, but the builder must use counterName, not the lambda's
        // name, or the meter name would contain "|ERROR"; e.g. UNKNOWN_SERVER_ERROR gives key
        // counterName + "|UNKNOWN_SERVER_ERROR" and meter name counterName with tag
        // error=UNKNOWN_SERVER_ERROR.
        Counter counter = micrometerCounterMap.computeIfAbsent(counterName + "|" + error.name(), name ->
            Counter
                .builder(counterName)
                .description(
                    "Number of produced records rejected by the broker. Reported on the upstream leg only" +
                    " — the gateway synthesises the downstream response for a locally rejected produce," +
                    " so a downstream twin of this counter is never registered. (rate: divide by sum without(principal_name)" +
                    " of the matching total, which carries that label and this does not)"
                )
                .tags(getLowCardinalityTags().and(Tag.of(ERROR_TAG, error.name())))
                .register(registry)
        );
        counter.increment(size);
    }

    @Override
    public void reportProduceTopicRecordBytesFailed(Direction direction, Errors error, double size) {
        String counterName = "kafka_" + direction.name() + "_produce_topic_record_bytes_failed";
        // Same keying as the failed-record counter: one cached counter per error, all sharing one
        // meter name and told apart by the error tag.
        Counter counter = micrometerCounterMap.computeIfAbsent(counterName + "|" + error.name(), name ->
            Counter
                .builder(counterName)
                .description(
                    "Bytes of produced records rejected by the broker. Reported on the upstream leg only" +
                    " — the gateway synthesises the downstream response for a locally rejected produce," +
                    " so a downstream twin of this counter is never registered." +
                    " (rate: divide by sum without(principal_name) of the matching total, which carries that label and this does not)"
                )
                .tags(getLowCardinalityTags().and(Tag.of(ERROR_TAG, error.name())))
                .register(registry)
        );
        counter.increment(size);
    }

    @Override
    public void reportFetchErrorsTotal(Direction direction, Errors error) {
        // Counts one top-level fetch failure per call, with no size argument.
        incrementErrorCounter(
            "kafka_" + direction.name() + "_fetch_errors_total",
            error,
            "Number of fetch responses the broker failed at the top level"
        );
    }

    @Override
    public void reportFetchPartitionErrorsTotal(Direction direction, Errors error) {
        incrementErrorCounter(
            "kafka_" + direction.name() + "_fetch_partition_errors_total",
            error,
            "Number of partition-level errors carried by fetch responses"
        );
    }

    /**
     * Shared by both fetch error reports: caches one counter per name and error pair, tagged with
     * application and error only, and adds exactly 1 per call.
     */
    private void incrementErrorCounter(final String counterName, final Errors error, final String description) {
        Counter counter = micrometerCounterMap.computeIfAbsent(counterName + "|" + error.name(), name ->
            Counter
                .builder(counterName)
                .description(description)
                .tags(getLowCardinalityTags().and(Tag.of(ERROR_TAG, error.name())))
                .register(registry)
        );
        counter.increment();
    }

    @Override
    public void reportUpstreamDuration(ApiKeys apiKey, Duration duration) {
        reportDuration(upstreamDurationProvider, apiKey, duration);
    }

    @Override
    public void reportEndpointDuration(ApiKeys apiKey, Duration duration) {
        reportDuration(endpointDurationProvider, apiKey, duration);
    }

    @Override
    public void reportDownstreamDuration(ApiKeys apiKey, Duration duration) {
        reportDuration(downstreamDurationProvider, apiKey, duration);
    }

    private void reportDuration(Meter.MeterProvider<Timer> timerProvider, ApiKeys apiKey, Duration duration) {
        // principal_name is opt-in (services.metrics.kafka.durations.principalName): the timer is a
        // histogram, so every principal added multiplies all its buckets and can blow out the
        // cardinality. Off by default; the bounded, low-cardinality api_key tag is always kept.
        Tags tags = getLowCardinalityTags().and(Tag.of(API_KEY_TAG, apiKey.name()));
        if (principalNameOnDurations) {
            tags = tags.and(Tag.of(PRINCIPAL_NAME_TAG, principalNameOrUnknown()));
        }
        // withTags resolves the timer for this exact tag set on each call; e.g. api_key PRODUCE
        // with the flag off yields tags application and api_key=PRODUCE, so every principal shares
        // one timer.
        timerProvider.withTags(tags).record(duration);
    }

    private String principalNameOrUnknown() {
        KafkaPrincipal principal = kafkaBaseExecutionContext.principal();
        // A null principal maps to "unknown", so the tag is always present when the flag is on and
        // the series count stays stable.
        return principal != null ? principal.getName() : UNKNOWN_PRINCIPAL_NAME;
    }
}
