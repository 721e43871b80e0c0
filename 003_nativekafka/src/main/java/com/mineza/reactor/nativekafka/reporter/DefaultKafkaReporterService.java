package com.mineza.reactor.nativekafka.reporter;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.annotations.VisibleForTesting;
import com.mineza.reactor.nativekafka.alert.KafkaWindowAlertEmitter;
import com.mineza.reactor.nativekafka.alert.RateLimitedWarner;

import io.gravitee.common.service.AbstractService;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.node.api.Node;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.Reportable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;

/**
 * Keeps one accumulator per dimension tuple and reports those of started APIs every few seconds.
 * Tuples evicted by the size cap are reported early instead of being discarded.
 */
public class DefaultKafkaReporterService extends AbstractService implements KafkaReporterService {

    private static final Logger log = NodeLoggerFactory.getLogger(DefaultKafkaReporterService.class);

    /**
     * In seconds; used as the interval of the reporting ticks in doStart.
     */
    private static final int REPORTER_INTERVAL_PERIOD = 5;

    /**
     * Property naming the upper bound on the weight of metric tuples kept in memory. Past it, tuples are evicted
     * and their pending window is flushed.
     */
    public static final String DIMENSIONS_MAX_PROPERTY = "kafka.metrics.dimensions.max";
    public static final long DIMENSIONS_MAX_DEFAULT = 100_000L;

    /**
     * Bound on the number of evicted keys remembered, used to flag a tuple recreated after eviction.
     */
    private static final long EVICTION_MEMORY_SIZE = 10_000L;

    private final Node node;

    private final AtomicBoolean alertingStateLogged = new AtomicBoolean();

    private final Cache<MetricDimensionsKey, MetricsAccumulator> accumulators;

    /**
     * Tuples evicted for exceeding the dimension cap, so that a tuple found here when recreated is flagged as such.
     */
    private final Cache<MetricDimensionsKey, Boolean> evictedKeys;

    /** Evicted tuples since startup. */
    private final AtomicLong evictedCount = new AtomicLong();

    /**
     * Maximum number of evicted tuples reported per second; the rest are dropped and counted in
     * {@code evictionReportsDropped}.
     */
    private static final int EVICTION_REPORTS_PER_SECOND = 100;

    /**
     * Wall-clock second (epoch millis / 1000) that the eviction report count below belongs to.
     */
    private final AtomicLong evictionReportWindow = new AtomicLong();
    private final AtomicLong evictionReportsInWindow = new AtomicLong();

    /** Eviction reports not emitted because of the rate cap. */
    private final AtomicLong evictionReportsDropped = new AtomicLong();

    private final RateLimitedWarner evictionWarner = new RateLimitedWarner((apiId, dropped, total, cause) ->
        log.warn(
            "Kafka metric dimension cap reached: {} tuple(s) evicted in the last minute, {} since startup (most recently for api {}). " +
            "Their partial window is reported up to {} tuple(s) per second; past that the counters are dropped. Raise {} if this is sustained.",
            dropped,
            total,
            apiId,
            EVICTION_REPORTS_PER_SECOND,
            DIMENSIONS_MAX_PROPERTY
        )
    );

    /**
     * Map of API IDs to their latest started timestamp (deployedAt) from the NativeApi deployment.
     * Used to determine which APIs should be included during metrics reporting.
     * Metrics are only reported for APIs currently present in this map.
     */
    private final Map<String, Long> apisStarted = new ConcurrentHashMap<>();
    /**
     * Set while a reporting run is executing, so overlapping ticks are skipped and preStop can see
     * a run in progress.
     */
    private final AtomicBoolean reportMetricsInProgress = new AtomicBoolean(false);
    private final ReporterService reporterService;
    /**
     * Volatile because it can be set after start and is read from io scheduler threads.
     */
    private volatile KafkaWindowAlertEmitter windowAlertEmitter;
    private Disposable metricsReporterSubscription;

    public DefaultKafkaReporterService(ReporterService reporterService, Node node) {
        this(reporterService, node, DIMENSIONS_MAX_DEFAULT);
    }

    public DefaultKafkaReporterService(ReporterService reporterService, Node node, long dimensionsMax) {
        this.reporterService = reporterService;
        this.node = node;

        // Past 10,000 entries older keys are forgotten, so a tuple recreated after that is not
        // flagged.
        evictedKeys = Caffeine.newBuilder().maximumSize(EVICTION_MEMORY_SIZE).build();
        // Tuples carrying the running gauges weigh nothing, so the cap only bounds the other tuples.
        accumulators =
            Caffeine.newBuilder()
                .weigher((MetricDimensionsKey key, MetricsAccumulator value) -> carriesRunningGauge(key) ? 0 : 1)
                .maximumWeight(dimensionsMax)
                .evictionListener((MetricDimensionsKey key, MetricsAccumulator value, RemovalCause cause) -> {
                    // Size-based evictions only: explicit removals carry no data to salvage.
                    if (cause == RemovalCause.SIZE && key != null) {
                        evictedCount.incrementAndGet();
                        evictedKeys.put(key, Boolean.TRUE);
                        // Report the evicted window now rather than losing its counters.
                        flushEvicted(key, value);
                        // Feeds the rate-limited warning; the api id is the one named as most
                        // recent in the log line.
                        evictionWarner.record(key.apiId(), null);
                    }
                })
                .build();
    }

    /**
     * Sets the emitter of window alert events; without one, alerting is disabled.
     */
    public void setWindowAlertEmitter(KafkaWindowAlertEmitter windowAlertEmitter) {
        this.windowAlertEmitter = windowAlertEmitter;
    }

    /**
     * Whether window events will be sent to the Alert Engine.
     */
    @Override
    public boolean isAlertingEnabled() {
        return windowAlertEmitter != null && !windowAlertEmitter.isDisabled();
    }

    /** Logs the alerting state once. */
    private void logAlertingStateOnce(boolean enabled) {
        if (alertingStateLogged.compareAndSet(false, true)) {
            if (enabled) {
                log.info("Kafka alerting is on: window events will be sent to the Alert Engine.");
            } else {
                log.info("Kafka alerting is off: no Alert Engine event producer is available to this gateway.");
            }
        }
    }

    /**
     * Reports an evicted tuple's window immediately. The eviction runs under the cache's {@code compute}, so the
     * report itself is handed to the io scheduler; any failure is only logged at debug level. Tuples of APIs not
     * started are not reported.
     */
    private void flushEvicted(MetricDimensionsKey key, MetricsAccumulator accumulator) {
        // Nothing to report without an accumulator.
        if (accumulator == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // Tuples without an api id are always reported, as in reporterTask.
            if (key.apiId() == null || apisStarted.containsKey(key.apiId())) {
                // Only a tuple with pending counters or a recreated flag has a window worth reporting.
                boolean recreated = accumulator.consumeRecreated();
                if (accumulator.hasPendingCounters() || recreated) {
                    if (!mayReportEviction(now)) {
                        evictionReportsDropped.incrementAndGet();
                    } else {
                        boolean alerting = isAlertingEnabled();
                        // Alert-only counters are drained only when they will be emitted.
                        Map<String, Long> extraCounters = alerting ? accumulator.drainAlertOnlyCounters() : Map.of();
                        // The snapshot is taken on the evicting thread, so increment counters are
                        // already zeroed when the deferred report runs.
                        Reportable reportable = accumulator.toReportable(now, node.id());
                        Schedulers.io()
                            .scheduleDirect(() -> {
                                try {
                                    // Policy-scoped tuples go only to alerting, never to the
                                    // reporter service.
                                    if (key.policyId() == null) {
                                        reporterService.report(reportable);
                                    }
                                    if (alerting) {
                                        windowAlertEmitter.emit(key, reportable, extraCounters, recreated, now);
                                    }
                                } catch (Exception e) {
                                    log.debug("Failed to report an evicted metric tuple for api {}", key.apiId(), e);
                                }
                            });
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to flush an evicted metric tuple for api {}", key.apiId(), e);
        }
    }

    /**
     * Rate-caps eviction reports per second of wall-clock time. Occasional overshoot at a window boundary is
     * acceptable; this is a cap, not an exact budget.
     */
    private boolean mayReportEviction(long now) {
        // For example, now = 12,345 ms falls in second 12.
        long second = now / 1000L;
        long current = evictionReportWindow.get();
        // Only the thread that wins the compare-and-set starts the new second and counts itself as
        // its first report. With a cap of 100, the 101st call within the same second returns
        // false.
        if (current != second && evictionReportWindow.compareAndSet(current, second)) {
            evictionReportsInWindow.set(1L);
            return true;
        }
        return evictionReportsInWindow.incrementAndGet() <= EVICTION_REPORTS_PER_SECOND;
    }

    public long evictionReportsDroppedCount() {
        return evictionReportsDropped.get();
    }

    public long evictedDimensionsCount() {
        return evictedCount.get();
    }

    /**
     * Flushes Caffeine's pending maintenance so a test can assert on the cache contents deterministically.
     */
    @VisibleForTesting
    public void cleanUpForTest() {
        accumulators.cleanUp();
    }

    /**
     * Unstarted APIs' tuples are skipped but stay in the cache, so their counters keep
     * accumulating until the API is started or the tuple is evicted.
     */
    protected Completable reporterTask() {
        return Completable.fromRunnable(() -> {
            logAlertingStateOnce(isAlertingEnabled());
            accumulators
                .asMap()
                .forEach((metricDimensionsKey, metricsAccumulator) -> {
                    if (
                        metricsAccumulator.getDimensionsKey().apiId() != null &&
                        !apisStarted.containsKey(metricsAccumulator.getDimensionsKey().apiId())
                    ) {
                        return;
                    }
                    // Taken per tuple, so tuples in one run can carry slightly different
                    // timestamps.
                    long now = System.currentTimeMillis();
                    boolean recreated = metricsAccumulator.consumeRecreated();
                    // Alert-only counters are drained only when they will be emitted.
                    boolean alerting = isAlertingEnabled();
                    Map<String, Long> extraCounters = alerting ? metricsAccumulator.drainAlertOnlyCounters() : Map.of();
                    // The snapshot is taken even when the report below is skipped, so incremental counters are reset.
                    Reportable reportable = metricsAccumulator.toReportable(now, node.id());
                    // Same rule as for evicted tuples: policy-scoped tuples feed alerting only.
                    if (metricDimensionsKey.policyId() == null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Reporting metrics: {}", reportable);
                        }
                        reporterService.report(reportable);
                    }
                    if (alerting) {
                        windowAlertEmitter.emit(metricDimensionsKey, reportable, extraCounters, recreated, now);
                    }
                });
        });
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // A tick that arrives while the previous run is still going is dropped, not queued.
        metricsReporterSubscription =
            Flowable
                .interval(REPORTER_INTERVAL_PERIOD, TimeUnit.SECONDS, Schedulers.io())
                .filter(tick -> reportMetricsInProgress.compareAndSet(false, true))
                .flatMapCompletable(tick ->
                    reporterTask()
                        .onErrorResumeNext(throwable -> {
                            log.error("Error while reporting metrics", throwable);
                            return Completable.complete();
                        })
                        .doFinally(() -> reportMetricsInProgress.set(false))
                )
                .subscribe();

        lifecycle.moveToStarted();
    }

    @Override
    public Object preStop() throws Exception {
        super.preStop();
        if (reportMetricsInProgress.get()) {
            log.info("KafkaReporterService is still reporting metrics, waiting for completion before stopping.");
            long startTime = System.currentTimeMillis();
            while (reportMetricsInProgress.get() && (System.currentTimeMillis() - startTime) < TimeUnit.SECONDS.toMillis(REPORTER_INTERVAL_PERIOD)) {
                Thread.sleep(100);
            }
            // Disposed here only when a run was in progress; otherwise doStop disposes it.
            metricsReporterSubscription.dispose();
            reportMetricsInProgress.set(false);
        }
        return this;
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();
        if (metricsReporterSubscription != null && !metricsReporterSubscription.isDisposed()) {
            metricsReporterSubscription.dispose();
        }

        // An explicit invalidation does not pass the SIZE check in the eviction listener, so
        // pending counters are discarded at stop.
        accumulators.invalidateAll();

        lifecycle.moveToStopped();
    }

    @Override
    public void accumulate(@NonNull MetricDimensionsKey dimensions, @NonNull MetricName metricName, long size) {
        // compute runs atomically per key, so creating the accumulator and its first increment
        // cannot race with eviction or another caller.
        accumulators
            .asMap()
            .compute(dimensions, (key, metricsAccumulator) -> {
                if (metricsAccumulator == null) {
                    // A tuple recreated after an eviction is flagged so that its next report says so.
                    metricsAccumulator = newAccumulator(key);
                    // Removing the key makes the recreated flag apply once per eviction.
                    metricsAccumulator.setRecreated(evictedKeys.asMap().remove(key) != null);
                }
                metricsAccumulator.accumulate(metricName, size);
                return metricsAccumulator;
            });
    }

    /**
     * Tuples with neither operation nor topic carry the running connection gauges; they weigh nothing against
     * the dimension cap.
     */
    private static boolean carriesRunningGauge(MetricDimensionsKey key) {
        // For example, API and application tuples weigh 0, while operation or topic tuples weigh 1
        // each.
        return key.operation() == null && key.topic() == null;
    }

    /**
     * Order matters: a key with both an operation and a topic gets an operation accumulator.
     */
    private static MetricsAccumulator newAccumulator(MetricDimensionsKey key) {
        if (key.operation() != null) {
            return new OperationMetricsAccumulator(key);
        }
        if (key.topic() != null) {
            return new TopicMetricsAccumulator(key);
        }
        if (key.applicationId() != null) {
            return new ApplicationMetricsAccumulator(key);
        }
        return new ApiMetricsAccumulator(key);
    }

    @Override
    public void reportEvent(@NonNull Reportable reportable) {
        // Reported off the caller's thread; a failure is only logged and never reaches the caller.
        Schedulers
            .io()
            .scheduleDirect(() -> {
                try {
                    reporterService.report(reportable);
                } catch (Exception e) {
                    log.warn("Failed to report event", e);
                }
            });
    }

    @Override
    public void startForApi(NativeApi api) {
        // Without deployedAt the API is stored as -1, and stopForApi, which requires deployedAt,
        // then never removes it.
        apisStarted.put(api.getId(), api.getDeployedAt() != null ? api.getDeployedAt().getTime() : -1L);
    }

    @Override
    public void stopForApi(NativeApi api) {
        // Only forget the API when the stopped deployment is the one registered.
        var lastRevision = apisStarted.get(api.getId());
        // A stop for an older deployment leaves a redeployed API in place. For example, an entry
        // of 2000 ignores a stop carrying 1000.
        if (lastRevision != null && api.getDeployedAt() != null && lastRevision.equals(api.getDeployedAt().getTime())) {
            apisStarted.remove(api.getId());
        }
    }

    @VisibleForTesting
    public Map<MetricDimensionsKey, MetricsAccumulator> getAccumulators() {
        // Live view of the cache, not a copy.
        return accumulators.asMap();
    }
}
