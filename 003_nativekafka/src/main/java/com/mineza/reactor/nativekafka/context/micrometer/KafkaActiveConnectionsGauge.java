package com.mineza.reactor.nativekafka.context.micrometer;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.utils.KafkaClientId;

import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.vertx.micrometer.backends.BackendRegistries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Per-API gauge of the number of active downstream Kafka connections, broken down by client identity.
 *
 * <p>The resolved tag set of a connection is stored on its connection context
 * ({@link KafkaConnectionContextInternal}), so the close path always decrements the meter that the
 * open path incremented.
 *
 * <p>{@code client_id} is client-controlled and unbounded. Cardinality is therefore bounded: at most
 * {@code maxClientIdCardinality} distinct {@code client_id} values are reported concurrently, and
 * further clients collapse into {@value #OVERFLOW_CLIENT_ID}.
 */
public class KafkaActiveConnectionsGauge {

    private static final Logger log = NodeLoggerFactory.getLogger(KafkaActiveConnectionsGauge.class);

    /**
     * Property that enables the gauge. It is OFF by default: the gauge adds a
     * {@code client_id} label, which is unbounded across clients and can therefore blow out the
     * label cardinality of the metrics backend. Operators must opt in knowingly.
     */
    public static final String ENABLED_PROPERTY = "services.metrics.kafka.activeConnections.enabled";

    /**
     * Property that bounds how many distinct {@code client_id} values are reported concurrently.
     */
    public static final String MAX_CLIENT_ID_CARDINALITY_PROPERTY =
        "services.metrics.kafka.activeConnections.maxClientIdCardinality";

    static final String METER_NAME = "kafka_active_connections";
    static final String OVERFLOW_CLIENT_ID = "other";
    static final String UNKNOWN = "unknown";
    static final String TRUNCATION_SUFFIX = "...";
    static final int MAX_CLIENT_ID_LENGTH = 256;
    static final int DEFAULT_MAX_CLIENT_ID_CARDINALITY = 10_000;

    /**
     * The connection's resolved meter tag set. It is set when the connection is opened and removed
     * once when it is closed.
     */
    private static final String ATTR_ACTIVE_CONNECTION_TAGS = "kafka.connection.active-tags";
    private static final String ATTR_RESERVED_CLIENT_ID = "kafka.connection.active-reserved-client-id";

    private final MeterRegistry registry;
    private final String apiId;
    private final Tags apiTags;
    private final int maxClientIdCardinality;
    /**
     * One counter per full tag set. This map holds the strong reference to each AtomicInteger:
     * Micrometer gauges reference their state object weakly by default, so dropping the entry
     * would leave the gauge without a value.
     */
    private final Map<Tags, AtomicInteger> activeConnections = new ConcurrentHashMap<>();
    /**
     * Maps each reserved client_id to the number of open connections holding it. Its size is what
     * the cardinality bound is checked against, and overflow connections never appear here.
     */
    private final Map<String, AtomicInteger> liveClientIds = new ConcurrentHashMap<>();
    private final AtomicBoolean overflowLogged = new AtomicBoolean();

    /**
     * Creates an instance only when {@value #ENABLED_PROPERTY} is {@code true} and a meter registry
     * is available; otherwise returns {@code null}.
     */
    public static KafkaActiveConnectionsGauge create(
        final NativeApi api,
        final Node node,
        final Configuration configuration
    ) {
        // The property defaults to false, and a null configuration also disables the gauge.
        // Callers must handle a null return.
        if (
            configuration == null ||
            !Boolean.TRUE.equals(configuration.getProperty(ENABLED_PROPERTY, Boolean.class, false))
        ) {
            return null;
        }
        final MeterRegistry registry = BackendRegistries.getDefaultNow();
        if (registry == null) {
            ApiLog.warn(
                api.getId(),
                log,
                "No meter registry available: the {} gauge will not be exposed.",
                METER_NAME
            );
            return null;
        }
        return new KafkaActiveConnectionsGauge(api, node, configuration, registry);
    }

    /**
     * Package-private so a registry can be injected. node may be null, giving application
     * 'unknown'. The cardinality limit is read once here and kept in a final field.
     */
    KafkaActiveConnectionsGauge(
        final NativeApi api,
        final Node node,
        final Configuration configuration,
        final MeterRegistry registry
    ) {
        this.registry = registry;
        this.apiId = api.getId();
        this.apiTags =
            Tags.of(
                "application",
                orUnknown(node != null ? node.application() : null),
                "organization_id",
                orUnknown(api.getOrganizationId()),
                "environment_id",
                orUnknown(api.getEnvironmentId()),
                "api_id",
                orUnknown(api.getId())
            );
        final Integer configuredLimit = configuration.getProperty(
            MAX_CLIENT_ID_CARDINALITY_PROPERTY,
            Integer.class,
            DEFAULT_MAX_CLIENT_ID_CARDINALITY
        );
        // Example: a configured 0 or -5 falls back to 10_000 with a warning, while a null value
        // falls back silently.
        if (configuredLimit == null || configuredLimit < 1) {
            // A limit below 1 would report every client as 'other': fall back to the default and
            // let the operator know.
            if (configuredLimit != null) {
                ApiLog.warn(
                    api.getId(),
                    log,
                    "'{}' is {}, which would report every client as '{}': falling back to {}.",
                    MAX_CLIENT_ID_CARDINALITY_PROPERTY,
                    configuredLimit,
                    OVERFLOW_CLIENT_ID,
                    DEFAULT_MAX_CLIENT_ID_CARDINALITY
                );
            }
            this.maxClientIdCardinality = DEFAULT_MAX_CLIENT_ID_CARDINALITY;
        } else {
            this.maxClientIdCardinality = configuredLimit;
        }
    }

    /**
     * Called once per connection when it is opened.
     */
    public void connectionOpened(final KafkaConnectionContextInternal ctx) {
        final String reservedClientId = reserveClientId(ctx);
        // A null reservation means the bound was reached. The connection is tagged 'other' and no
        // reserved-id attribute is stored, so its close releases no slot.
        final Tags tags = resolveTags(ctx, reservedClientId != null ? reservedClientId : OVERFLOW_CLIENT_ID);

        // Store the resolved tags on the connection context so the close path decrements the
        // meter this connection incremented.
        ctx.setInternalAttribute(ATTR_ACTIVE_CONNECTION_TAGS, tags);
        if (reservedClientId != null) {
            ctx.setInternalAttribute(ATTR_RESERVED_CLIENT_ID, reservedClientId);
        }

        // The gauge is registered only when a tag set is first seen, or seen again after its count
        // reached zero and its meter was removed.
        activeConnections
            .compute(tags, (t, existing) -> {
                if (existing != null) {
                    existing.incrementAndGet();
                    return existing;
                }
                final AtomicInteger count = new AtomicInteger(1);
                Gauge.builder(METER_NAME, count, AtomicInteger::doubleValue)
                    .description("Active downstream connections, by client identity")
                    .tags(t)
                    .register(registry);
                return count;
            });
    }

    /**
     * Called once per connection when it terminates.
     */
    public void connectionClosed(final KafkaConnectionContextInternal ctx) {
        final Tags tags = (Tags) ctx.getInternalAttribute(ATTR_ACTIVE_CONNECTION_TAGS);
        if (tags == null) {
            // Idempotency guard: a connection is decremented at most once, and only if it was opened.
            return;
        }
        ctx.removeInternalAttribute(ATTR_ACTIVE_CONNECTION_TAGS);

        final String reservedClientId = (String) ctx.getInternalAttribute(ATTR_RESERVED_CLIENT_ID);
        if (reservedClientId != null) {
            ctx.removeInternalAttribute(ATTR_RESERVED_CLIENT_ID);
            // Release this connection's hold on its client_id slot; the slot is freed with the last holder.
            liveClientIds.computeIfPresent(reservedClientId, (id, holders) -> holders.decrementAndGet() > 0 ? holders : null);
        }

        // compute runs the decrement and the meter removal as one step for this key. A concurrent
        // open of the same tag set then either finds the old counter or registers a fresh gauge
        // after removal.
        activeConnections.compute(
            tags,
            (t, count) -> {
                // No entry exists once clear() has removed it. The close then changes nothing
                // here.
                if (count == null) {
                    return null;
                }
                if (count.decrementAndGet() > 0) {
                    return count;
                }
                // At zero the meter is removed, so tag sets of departed clients do not linger as
                // series reporting 0.
                final Meter meter = registry.find(METER_NAME).tags(t).meter();
                if (meter != null) {
                    registry.remove(meter);
                }
                return null;
            }
        );
    }

    /**
     * Removes every meter this gauge registered and resets its state.
     */
    public void clear() {
        activeConnections
            .keySet()
            .forEach(tags -> {
                final Meter meter = registry.find(METER_NAME).tags(tags).meter();
                if (meter != null) {
                    registry.remove(meter);
                }
            });
        activeConnections.clear();
        liveClientIds.clear();
        // Warn again if the cardinality limit is reached after a clear.
        overflowLogged.set(false);
    }

    /**
     * plan_id and application_id come from public attributes, the client software fields from
     * internal ones. Each missing or blank value becomes 'unknown'.
     */
    private Tags resolveTags(final KafkaConnectionContextInternal ctx, final String clientId) {
        return apiTags
            .and("plan_id", orUnknown((String) ctx.getAttribute("gravitee.attribute.plan")))
            .and("application_id", orUnknown((String) ctx.getAttribute("gravitee.attribute.application")))
            .and("client_id", clientId)
            .and("client_software_name", orUnknown((String) ctx.getInternalAttribute("kafka.connection.client-software-name")))
            .and("client_software_version", orUnknown((String) ctx.getInternalAttribute("kafka.connection.client-software-version")));
    }

    /**
     * Reserves a {@code client_id} label value for this connection, or returns {@code null} if
     * the cardinality bound is reached. The check-and-reserve is atomic, so the bound is never
     * overshot by concurrent connections.
     */
    private String reserveClientId(final KafkaConnectionContextInternal ctx) {
        // A missing or blank client id becomes 'unknown'. That value then occupies a single slot
        // shared by all such clients.
        final String clientId = KafkaClientId.bound(orUnknown((String) ctx.getInternalAttribute("kafka.connection.client-id")));
        // A single-element array lets the lambda report back whether it reserved, since a lambda
        // cannot assign a local variable.
        final boolean[] reserved = { false };
        liveClientIds.compute(
            clientId,
            (id, holders) -> {
                // An already-reserved id always gains a holder, even when the bound has been
                // reached.
                if (holders != null) {
                    holders.incrementAndGet();
                    reserved[0] = true;
                    return holders;
                }
                // Returning null leaves no entry for the id. Example: with a limit of 2 and ids a
                // and b live, a new id c is refused, while another connection as a is accepted.
                if (liveClientIds.size() >= maxClientIdCardinality) {
                    return null;
                }
                reserved[0] = true;
                return new AtomicInteger(1);
            }
        );
        if (reserved[0]) {
            return clientId;
        }
        // Overflow: this connection is reported under the shared 'other' client_id. Warn once
        // (until the gauge is cleared) so the conflation is visible.
        if (overflowLogged.compareAndSet(false, true)) {
            ApiLog.warn(
                apiId,
                log,
                "The {} gauge reached its cardinality limit of {} concurrent client identities: " +
                "further clients are reported as client_id='{}'. Raise '{}' if this is expected.",
                METER_NAME,
                maxClientIdCardinality,
                OVERFLOW_CLIENT_ID,
                MAX_CLIENT_ID_CARDINALITY_PROPERTY
            );
        }
        return null;
    }

    private static String orUnknown(final String value) {
        // Null, empty and whitespace-only values all map to 'unknown'.
        return value != null && !value.isBlank() ? value : UNKNOWN;
    }
}
