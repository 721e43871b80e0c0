package com.mineza.reactor.nativekafka.client.lookup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.reactor.nativekafka.client.authentication.DelegateSaslCredentials;
import com.mineza.reactor.nativekafka.context.topicidentity.TopicLookupTarget;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.transport.BackendRequestForwarder;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.rxjava3.core.Vertx;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.MetadataResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Resolves topic ids to names by asking the backend with an id-based {@code METADATA} request,
 * and hands the names it learns to the caller.
 *
 * <p>The requests sent to a backend are paced and capped per key. Lookups that are not admitted,
 * fail, or hit a backend that cannot look topics up by id leave the ids unresolved.
 */
public final class BackendTopicLookup {

    private static final Logger log = NodeLoggerFactory.getLogger(BackendTopicLookup.class);

    /** At most this many ids go into one request. */
    static final int MAX_IDS_PER_REQUEST = 100;

    /**
     * Per key, so a burst of uncached ids is paced. Each request can carry up to a hundred ids, so
     * the ids are capped on their own as well.
     */
    static final int MAX_LOOKUPS_PER_SECOND = 10;

    /**
     * Ten full requests' worth: 10 × 100 ids.
     */
    static final int MAX_IDS_PER_SECOND = 1_000;

    /** Bounds the request's wait, with the round trip. */
    static final Duration LOOKUP_TIMEOUT = Duration.ofSeconds(3);

    /** Id-based {@code METADATA} starts at v12. */
    static final short FIRST_METADATA_VERSION_BY_ID = 12;

    /** Names the lookups on a backend's request logs. */
    private static final String CLIENT_ID = "__gio-kafka-gateway-topic-lookup";

    private final String apiId;
    private final ApiVersionsCacheService apiVersions;
    private final Function<ManagedEndpoint, FrameSender> connectionFactory;
    private final BiFunction<ManagedEndpoint, DelegateSaslCredentials, FrameSender> delegateSenderFactory;
    private final LongSupplier nanoClock;

    /** One control connection and one pacing window per key. */
    private final Map<String, Backend> backends = new ConcurrentHashMap<>();

    private volatile boolean closed;

    BackendTopicLookup(
        final String apiId,
        final ApiVersionsCacheService apiVersions,
        final Function<ManagedEndpoint, FrameSender> connectionFactory,
        final BiFunction<ManagedEndpoint, DelegateSaslCredentials, FrameSender> delegateSenderFactory,
        final LongSupplier nanoClock
    ) {
        this.apiId = apiId;
        this.apiVersions = apiVersions;
        this.connectionFactory = connectionFactory;
        this.delegateSenderFactory = delegateSenderFactory;
        this.nanoClock = nanoClock;
    }

    public static BackendTopicLookup forApi(
        final String apiId,
        final Vertx vertx,
        final Configuration configuration,
        final ApiVersionsCacheService apiVersions
    ) {
        // Request timeouts and idle timers of the control connections run on this scheduler.
        final Scheduler scheduler = Schedulers.computation();
        return new BackendTopicLookup(
            apiId,
            apiVersions,
            backend ->
                new ControlConnection(
                    backend.endpointName(),
                    () -> BackendRequestForwarder.connect(vertx, configuration, backend, VirtualClusterTimeouts.BACKEND_FORWARD),
                    scheduler,
                    System::nanoTime
                ),
            (backend, credentials) -> new DelegateReplaySender(vertx, configuration, backend, credentials),
            System::nanoTime
        );
    }

    /**
     * Looks up the names of the ids on the given backend, hands the named ones to {@code learned},
     * and completes once done; nothing happens until it is subscribed.
     *
     * <p>{@code key} scopes the pacing and the connection.
     */
    public Completable lookUp(
        final String key,
        final ManagedEndpoint backend,
        final Collection<Uuid> ids,
        final Consumer<List<TopicIdentity>> learned
    ) {
        // A null sender means the key's own control connection is used.
        return lookUp(key, backend, null, ids, learned);
    }

    private Completable lookUp(
        final String key,
        final ManagedEndpoint backend,
        final FrameSender sender,
        final Collection<Uuid> ids,
        final Consumer<List<TopicIdentity>> learned
    ) {
        return Completable.defer(() -> {
            // Closed, empty or without a versions cache: completes at once, sends nothing and
            // opens no connection.
            if (closed || ids.isEmpty() || apiVersions == null) {
                return Completable.complete();
            }

            // The entry outlives this call, so the pacing window and connection carry over to
            // later lookups under the same key.
            final Backend state = backends.computeIfAbsent(key, unused -> new Backend());
            if (closed) {
                // Close ran while this lookup waited for its map entry: its sweep cannot have seen
                // a connection this call has not yet cached.
                state.close();
                return Completable.complete();
            }

            // Split the ids into requests of at most MAX_IDS_PER_REQUEST.
            List<List<Uuid>> batches = new ArrayList<>();
            // For example, 250 ids give batches of 100, 100 and 50, in the collection's order.
            List<Uuid> batch = new ArrayList<>();
            for (Uuid id : ids) {
                batch.add(id);
                if (batch.size() == MAX_IDS_PER_REQUEST) {
                    batches.add(batch);
                    batch = new ArrayList<>();
                }
            }
            if (!batch.isEmpty()) {
                batches.add(batch);
            }

            List<Completable> lookups = new ArrayList<>();
            for (List<Uuid> each : batches) {
                // A batch that is refused is dropped, not queued, and its ids stay unresolved.
                // Later batches are still tried: with 950 ids already in the window, a batch of
                // 100 is refused but a final one of 50 fits.
                if (!state.admit(each.size(), nanoClock.getAsLong())) {
                    log.debug("Not looking up {} topic id(s) of api {} on {}: lookup bound reached", each.size(), apiId, key);
                    continue;
                }
                // The connection is fetched only for admitted batches, so a fully refused lookup
                // opens nothing. A delegate sender takes the place of the key's control
                // connection; the pacing stays the key's.
                lookups.add(lookUpBatch(key, backend, sender != null ? sender : state.connection(backend, connectionFactory), each, learned));
            }
            // Each lookup logs and swallows its own failure; its ids stay unresolved.
            return Completable.merge(lookups);
        });
    }

    /** The lookup form the client pipeline resolves against. */
    public TopicLookupTarget target(String key, ManagedEndpoint backend) {
        return (ids, learned) -> lookUp(key, backend, ids, learned);
    }

    /**
     * A lookup form sending its requests with the given delegate credentials, under the given key's
     * pacing, whose scope is {@code principal} rather than the key.
     */
    public TopicLookupTarget delegateTarget(String key, ManagedEndpoint backend, String principal, DelegateSaslCredentials credentials) {
        // Built once and reused for every lookup through this target.
        FrameSender sender = delegateSenderFactory.apply(backend, credentials);
        // Shares the key's pacing window with plain lookups, but never its control connection.
        return new TopicLookupTarget() {
            @Override
            public Completable lookUp(Collection<Uuid> ids, Consumer<List<TopicIdentity>> learned) {
                return BackendTopicLookup.this.lookUp(key, backend, sender, ids, learned);
            }

            @Override
            public String scope() {
                return principal;
            }
        };
    }

    public void close() {
        // Set before the sweep, so a lookup that creates its entry afterwards sees the flag and
        // closes that entry itself.
        closed = true;
        backends.values().forEach(Backend::close);
        backends.clear();
    }

    private Completable lookUpBatch(
        final String key,
        final ManagedEndpoint backend,
        final FrameSender sender,
        final List<Uuid> ids,
        final Consumer<List<TopicIdentity>> learned
    ) {
        // An empty version skips the request and completes; an error from the versions cache is
        // logged and swallowed below.
        return metadataVersion(backend)
            .flatMapSingle(version -> {
                // The same header decodes the response, so request and response use the same
                // version.
                RequestHeader header = new RequestHeader(ApiKeys.METADATA, version, CLIENT_ID, 0);
                return sender.send(() -> requestFrame(header, ids), LOOKUP_TIMEOUT).map(frame -> (MetadataResponse) frame.responseBody(header));
            })
            .doOnSuccess(response -> {
                // Keep what was asked for and answered with a name: the response is not trusted to
                // stay within the request, and an error leaves an id without any name to learn.
                List<TopicIdentity> topics = new ArrayList<>();
                response
                    .data()
                    .topics()
                    .forEach(topic -> {
                        if (topic.errorCode() == Errors.NONE.code() && topic.name() != null && ids.contains(topic.topicId())) {
                            topics.add(new TopicIdentity(topic.topicId(), topic.name(), TopicIdentity.Source.BROKER));
                        }
                    });
                log.debug("Looked up {} topic id(s) of api {} on {}: {} named", ids.size(), apiId, key, topics.size());
                // The consumer is never called with an empty list.
                if (!topics.isEmpty()) {
                    learned.accept(topics);
                }
            })
            .doOnError(error -> log.debug("Topic id lookup of api {} on {} failed: {}", apiId, key, error.toString()))
            .ignoreElement()
            .onErrorComplete();
    }

    /**
     * The {@code METADATA} version this backend can be asked to identify a topic by id in.
     *
     * <p>Empty, with a debug log, where the backend's versions do not reach id-based lookups: the
     * ids just stay unresolved.
     */
    private Maybe<Short> metadataVersion(final ManagedEndpoint backend) {
        // Asks at the newest ApiVersions version this Kafka library knows.
        return apiVersions
            .getApiVersionsResponseForDownstream(ApiKeys.API_VERSIONS.latestVersion(), backend)
            .flatMapMaybe(versionsResponse -> {
                final Short version = metadataVersionById(versionsResponse);
                if (version == null) {
                    log.debug("Backend {} cannot look topics up by id (Metadata below v12): ids stay unresolved", backend.endpointName());
                    return Maybe.empty();
                }
                return Maybe.just(version);
            });
    }

    /**
     * A fingerprint of the backend's security settings, never the settings themselves; a different
     * fingerprint means a connection cannot be shared.
     */
    static String credentialOf(final ManagedEndpoint backend) {
        // With no security settings the fingerprint is "", so all such backends share one
        // connection.
        Object security = backend.sharedConfiguration() == null ? null : backend.sharedConfiguration().getSecurity();
        if (security == null) {
            return "";
        }
        try {
            // Equal serialized settings give the same fingerprint: 64 hex characters of SHA-256.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(MAPPER.writeValueAsBytes(security));
            return HexFormat.of().formatHex(digest);
        } catch (Exception ignored) {
            // Unreadable settings only match the very same instance.
            return "instance:" + System.identityHashCode(security);
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The highest {@code METADATA} version both sides support that looks topics up by id, or null. */
    static Short metadataVersionById(ApiVersionsResponse versions) {
        // Null where the backend does not list METADATA at all.
        ApiVersionsResponseData.ApiVersion offered = versions.data().apiKeys().find(ApiKeys.METADATA.id);
        if (offered == null) {
            return null;
        }
        // Capped by what this library can encode. A backend offering 0 to 13 is asked at 13, or
        // lower if the library stops earlier. One offering 0 to 9 gets null.
        short version = (short) Math.min(ApiKeys.METADATA.latestVersion(), offered.maxVersion());
        return version >= FIRST_METADATA_VERSION_BY_ID && version >= offered.minVersion() ? version : null;
    }

    private static KafkaFrame requestFrame(RequestHeader header, List<Uuid> ids) {
        // Id-based topics are entries without a name.
        MetadataRequestData data = new MetadataRequestData().setAllowAutoTopicCreation(false).setIncludeTopicAuthorizedOperations(false);
        // A null name marks each entry as id-based.
        data.setTopics(ids.stream().map(id -> new MetadataRequestData.MetadataRequestTopic().setTopicId(id).setName(null)).toList());
        return KafkaFrame.create(Unpooled.wrappedBuffer(RequestUtils.serialize(header.data(), header.headerVersion(), data, header.apiVersion())));
    }

    /** Sends each request through a delegate-replay forward with the given credentials. */
    private record DelegateReplaySender(Vertx vertx, Configuration configuration, ManagedEndpoint backend, DelegateSaslCredentials credentials)
        implements FrameSender {
        @Override
        public Single<KafkaFrame> send(Supplier<KafkaFrame> request, Duration timeout) {
            // Deferred, so the frame is built and the forward started anew on each subscription.
            return Single.defer(() ->
                BackendRequestForwarder.forwardWithDelegateReplay(vertx, configuration, backend, request.get(), timeout, credentials)
            );
        }

        @Override
        public void close() {
            // Nothing is held between requests.
        }
    }

    /**
     * One backend's lookup state under one key: the reused control connection and the window the
     * requests are paced against.
     *
     * <p>The connection is reused across lookups, but never across credentials: when the backend's
     * credential fingerprint changes, the connection is closed and a new one opened.
     */
    private static final class Backend {

        private FrameSender connection;
        private String credential;
        private boolean closed;
        /**
         * Sentinel for no window yet, so the first admit opens one whatever value the clock starts
         * at.
         */
        private long windowStart = Long.MIN_VALUE;
        private int lookupsInWindow;
        private int idsInWindow;

        /**
         * Compares fingerprints on every call, so changed security settings replace the connection
         * before the next request.
         */
        synchronized FrameSender connection(ManagedEndpoint backend, Function<ManagedEndpoint, FrameSender> connectionFactory) {
            String wanted = credentialOf(backend);
            if (connection != null && !wanted.equals(credential)) {
                connection.close();
                connection = null;
            }
            if (connection == null) {
                connection = connectionFactory.apply(backend);
                credential = wanted;
                // A closed entry still hands back a connection, but a closed one; its send fails
                // and that lookup ends unresolved.
                if (closed) {
                    connection.close();
                }
            }
            return connection;
        }

        synchronized void close() {
            closed = true;
            if (connection != null) {
                connection.close();
            }
        }

        /** {@code idsInWindow} counts ids, not lookups: one request answers for up to a hundred. */
        synchronized boolean admit(final int ids, final long now) {
            // Fixed one-second windows, not sliding: the window resets only once a full second has
            // passed since its start.
            if (windowStart == Long.MIN_VALUE || now - windowStart >= TimeUnit.SECONDS.toNanos(1)) {
                windowStart = now;
                lookupsInWindow = 0;
                idsInWindow = 0;
            }
            // A batch that would overflow the id cap is refused whole, never split.
            if (lookupsInWindow >= MAX_LOOKUPS_PER_SECOND || idsInWindow + ids > MAX_IDS_PER_SECOND) {
                return false;
            }
            // Only admitted batches count against the window.
            lookupsInWindow++;
            idsInWindow += ids;
            return true;
        }
    }
}
