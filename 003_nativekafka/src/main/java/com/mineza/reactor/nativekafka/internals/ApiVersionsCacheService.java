/*
 * Resolves the Kafka ApiVersions response offered to downstream clients by querying backend
 * brokers over short-lived Vert.x connections. getOrWaitApiVersions is the entry point. It calls
 * getApiVersionsResponseForDownstream once per cluster, and each call is cached for five minutes
 * by broker and request version. On a miss, that method connects through
 * resolveEndpointApiVersions and steps the request version down until a broker answers. Answers
 * from several clusters are merged by intersectApiVersionsResponses and stored by endpoint name
 * via cacheIntersection; cachedIntersection reads that store without fetching.
 */
package com.mineza.reactor.nativekafka.internals;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.utils.ApiVersionsUtils;
import com.mineza.reactor.nativekafka.utils.NetClientUtils;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.core.internal.net.NetSocketInternal;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.net.NetClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

public class ApiVersionsCacheService {

    private static final Logger log = NodeLoggerFactory.getLogger(ApiVersionsCacheService.class);

    private final Vertx vertx;
    private final Configuration configuration;
    /**
     * Keyed by broker address plus requested version, so endpoints sharing a broker share entries.
     * As an AsyncCache it stores the in-flight future, so concurrent misses on one key wait on a
     * single fetch. Its clock is always the system ticker.
     */
    private final AsyncCache<BrokerAndVersionKey, ApiVersionsResponse> perBrokerCache = Caffeine
        .newBuilder()
        .expireAfterWrite(5, TimeUnit.MINUTES)
        .buildAsync();

    /**
     * TTL of the mesh API-versions intersection (see {@link #getOrWaitApiVersions}).
     */
    static final Duration INTERSECTION_TTL = Duration.ofMinutes(5);

    /**
     * Cached mesh ApiVersions intersections keyed by endpoint name. Entries expire {@link #INTERSECTION_TTL}
     * after being written.
     */
    private final Cache<String, ApiVersionsResponse> intersectionCache;

    public ApiVersionsCacheService(Vertx vertx, Configuration configuration) {
        this(vertx, configuration, Ticker.systemTicker());
    }

    /**
     * Package-visible constructor whose ticker drives only intersectionCache expiry.
     * perBrokerCache keeps the system clock.
     */
    ApiVersionsCacheService(Vertx vertx, Configuration configuration, Ticker ticker) {
        this.vertx = vertx;
        this.configuration = configuration;
        this.intersectionCache = Caffeine.newBuilder().expireAfterWrite(INTERSECTION_TTL).ticker(ticker).build();
    }

    /**
     * @return the fresh mesh intersection cached for {@code endpointName}, or {@code null} when there is none
     *         (absent or expired).
     */
    public ApiVersionsResponse cachedIntersection(String endpointName) {
        // Never starts a fetch. An expired entry reads as null here.
        return intersectionCache.getIfPresent(endpointName);
    }

    /**
     * Resolves the API versions advertised to a downstream client for {@code endpoint}.
     *
     * <ul>
     *   <li><b>single cluster, not mesh-routed</b>: the backend's ApiVersions fetched at the latest supported version.</li>
     *   <li><b>single cluster, mesh-routed</b>: the backend's versions with the mesh-unsupported APIs stripped.</li>
     *   <li><b>multiple clusters</b>: the per-API intersection across all clusters, with the mesh-unsupported APIs
     *       stripped.</li>
     * </ul>
     *
     * <p>The intersection is cached per endpoint name, so later connections serve it from memory until it expires;
     * on a miss all clusters are fetched and the result is cached.
     */
    public Single<ApiVersionsResponse> getOrWaitApiVersions(ManagedEndpoint endpoint, KafkaConnectionContextInternal ctx) {
        // A plain endpoint returns a list holding only itself, so size one takes the
        // single-backend branch.
        List<ManagedEndpoint> clusters = endpoint.clusterEndpoints();

        // An empty cluster list also lands here and queries the endpoint itself, not any cluster.
        if (clusters.size() <= 1) {
            return getApiVersionsResponseForDownstream(ApiKeys.API_VERSIONS.latestVersion(), endpoint).map(response -> {
                // Strip the mesh-unsupported APIs from a copy, leaving the cached response untouched.
                if (endpoint.meshRouted()) {
                    ApiVersionsResponse forMesh = new ApiVersionsResponse(response.data().duplicate());
                    ApiVersionsUtils.stripMeshUnsupportedApis(forMesh);
                    return forMesh;
                }

                return response;
            });
        }

        // Keyed by endpoint name alone, so endpoints with equal names share one intersection
        // whatever their cluster lists.
        final String cacheKey = endpoint.endpointName();
        final ApiVersionsResponse cached = intersectionCache.getIfPresent(cacheKey);

        // The lookup and the later put are separate steps. Concurrent misses each fetch every
        // cluster, and the last cacheIntersection call sets the entry.
        if (cached != null) {
            // Already cached, return
            return Single.just(cached);
        }

        // We need to compute the intersection of ApiVersions across all mesh clusters.
        final List<Single<ApiVersionsResponse>> fetches = new ArrayList<>();

        for (ManagedEndpoint cluster : clusters) {
            // Each fetch takes the cluster's next bootstrap broker, advancing its round-robin
            // counter, and may be answered from perBrokerCache.
            fetches.add(getApiVersionsResponseForDownstream(ApiKeys.API_VERSIONS.latestVersion(), cluster));
        }

        // zip subscribes to every fetch and fails as a whole if any cluster fails, so nothing is
        // cached then. Its combiner receives an Object array in fetch order, hence the casts.
        return Single.zip(
            fetches,
            responses -> {
                List<ApiVersionsResponse> list = new ArrayList<>();

                for (Object r : responses) {
                    list.add((ApiVersionsResponse) r);
                }
                return list;
            }
        )
            .map(this::intersectApiVersionsResponses)
            .doOnSuccess(result -> {
                // Stored only on success; the entry lives INTERSECTION_TTL from this put.
                cacheIntersection(cacheKey, result);
                ctx
                    .withLogger(log)
                    .debug("ApiVersions intersection cached for {}: {} API keys", cacheKey, result.data().apiKeys().size());
            });
    }

    void cacheIntersection(String endpointName, ApiVersionsResponse intersection) {
        intersectionCache.put(endpointName, intersection);
    }

    public Single<ApiVersionsResponse> getApiVersionsResponseForDownstream(short requestVersion, ManagedEndpoint endpoint) {
        log.trace("Client requested ApiVersions for endpoint {} with version {}", endpoint.endpointName(), requestVersion);
        // The key calls nextBootstrapBroker(), so every call, hit or miss, advances the endpoint's
        // rotation. Successive calls can therefore target different brokers with separate entries.
        // The mapping function below runs only on a miss.
        var apiVersionsResponseCompletableFuture = perBrokerCache.get(
            new BrokerAndVersionKey(endpoint.nextBootstrapBroker(), requestVersion),
            (brokerVersionKey, executor) -> {
                log.trace("No downstream ApiVersion for endpoint {} with version {} found in cache", endpoint.endpointName(), requestVersion);
                // Caps the start at the newest version this library knows. If that were 3, a
                // request for version 10 starts at 3, and a request for 1 starts at 1.
                int mutualVersion = Math.min(requestVersion, ApiKeys.API_VERSIONS.latestVersion());
                // Lives across retries so each resubscription sees the lowered value. It is
                // created per miss, so another key starts from its own ceiling.
                AtomicInteger version = new AtomicInteger(mutualVersion);

                // defer makes every retry build a fresh client, connection and request at the
                // current version.
                return Single
                    .defer(() -> {
                        // A new client per attempt, closed once the attempt ends
                        NetClient client = NetClientUtils.createNetClient(vertx, configuration, endpoint);

                        return resolveEndpointApiVersions(endpoint, brokerVersionKey.brokerAddress(), version, client)
                            .timeout(10, TimeUnit.SECONDS)
                            .flatMap(apiVersionsResponse -> {
                                // Steps down only while above the oldest version. At the oldest
                                // version an UNSUPPORTED_VERSION reply passes through, is
                                // rewritten and is cached like a success.
                                if (
                                    Errors.UNSUPPORTED_VERSION.code() == apiVersionsResponse.data().errorCode() &&
                                    version.get() > ApiKeys.API_VERSIONS.oldestVersion()
                                ) {
                                    // Handle unsupported version by retrying with a lower version
                                    version.decrementAndGet();
                                    log.debug("Unsupported API version on broker, retry with decremented version {}", version.get());
                                    // The version is already lowered, and onErrorResumeNext lets
                                    // this type through untouched, so each attempt decrements
                                    // exactly once.
                                    return Single.error(new UnsupportedVersionException());
                                }
                                // Rewritten before it reaches the cache, so every cached entry is
                                // already rewritten.
                                ApiVersionsUtils.rewriteApiVersions(apiVersionsResponse);
                                return Single.just(apiVersionsResponse);
                            })
                            .doFinally(client::close);
                    })
                    .onErrorResumeNext(error -> {
                        // for example the connection could be closed while using a version above the broker's one
                        if (!(error instanceof UnsupportedVersionException) && version.get() > ApiKeys.API_VERSIONS.oldestVersion()) {
                            // Any other failure, a timeout included, also lowers the version and
                            // becomes a retry signal. At the oldest version the original error
                            // propagates instead. Starting at 3 with oldest 0, failures at 3, 2
                            // and 1 retry and a failure at 0 ends the fetch, so there are at most
                            // four attempts.
                            version.decrementAndGet();
                            log.debug(
                                "Error retrieving API versions (possibly due to connection closed), retry with decremented version {}",
                                version.get()
                            );
                            return Single.error(new UnsupportedVersionException());
                        }
                        return Single.error(error);
                    })
                    .retry(error -> error instanceof UnsupportedVersionException)
                    .doOnSuccess(response ->
                        log.debug(
                            "Successfully retrieved and cached Kafka API versions for endpoint '{}', {}",
                            endpoint.endpointName(),
                            response.data().toString()
                        )
                    )
                    .subscribeOn(Schedulers.from(executor))
                    .toCompletionStage()
                    .toCompletableFuture();
            }
        );

        // All subscribers observe the one shared future, and its failure surfaces here as an
        // error.
        return Single.fromCompletionStage(apiVersionsResponseCompletableFuture);
    }

    private Single<ApiVersionsResponse> resolveEndpointApiVersions(
        ManagedEndpoint kafkaEndpoint,
        BrokerAddress brokerAddress,
        AtomicInteger requestVersion,
        NetClient client
    ) {
        // defer reads requestVersion at subscription, so each attempt encodes the version left by
        // the previous failure.
        return Single.defer(() -> {
            // Every attempt contacts the given broker, so the result matches its cache key.
            // The version stays within [oldest, latest] of API_VERSIONS, so the short cast keeps
            // its value.
            KafkaFrame requestFrame = KafkaRequestFactory.createInitialApiVersionsRequest((short) requestVersion.get());

            RequestHeader requestHeader = requestFrame.requestHeader();

            return client
                .rxConnect(brokerAddress.port(), brokerAddress.host())
                .flatMap(socket -> {
                    // The cast reaches the underlying Netty pipeline so the client-side Kafka
                    // codec is installed before the request is written.
                    KafkaCodecApplier.applyForClient(((NetSocketInternal) socket.getDelegate()).channelHandlerContext().pipeline());
                    log.debug(requestHeader.toString());
                    // firstOrError takes the first buffer the socket emits. A socket that closes
                    // first yields an error, which feeds the step-down retry.
                    return socket.rxWrite(BufferInternal.buffer(requestFrame.all())).andThen(socket.toFlowable().firstOrError());
                })
                .map(buffer -> {
                    KafkaFrameImpl responseFrame = new KafkaFrameImpl(buffer);
                    // Decoding uses the request header, and the cast expects an ApiVersions reply.
                    return (ApiVersionsResponse) responseFrame.responseBody(requestHeader);
                })
                .doOnError(throwable ->
                    log.error("Error retrieving Kafka API versions for endpoint '{}': {}", kafkaEndpoint.endpointName(), throwable.getMessage())
                );
        });
    }

    /**
     * Compute intersection of API versions across all clusters.
     * For each API, keep only versions supported by ALL clusters.
     */
    private ApiVersionsResponse intersectApiVersionsResponses(List<ApiVersionsResponse> responses) {
        // Returned as is, without the rewrite and strip applied below.
        if (responses.size() == 1) {
            return responses.getFirst();
        }

        // Maps each API key to a mutable [min, max] pair that later responses narrow in place.
        Map<Short, short[]> versionRanges = new HashMap<>();
        boolean first = true;

        for (ApiVersionsResponse response : responses) {
            if (first) {
                for (ApiVersionsResponseData.ApiVersion key : response.data().apiKeys()) {
                    // The first response fixes the candidate keys; later responses can only remove
                    // keys, never add them.
                    versionRanges.put(key.apiKey(), new short[] { key.minVersion(), key.maxVersion() });
                }
                first = false;
            } else {
                HashSet<Short> keysInResponse = new HashSet<>();
                for (ApiVersionsResponseData.ApiVersion key : response.data().apiKeys()) {
                    keysInResponse.add(key.apiKey());
                    short[] existing = versionRanges.get(key.apiKey());
                    if (existing != null) {
                        // Raises the minimum and lowers the maximum. For example, [0,9] then [2,7]
                        // gives [2,7], and then [3,12] gives [3,7].
                        existing[0] = (short) Math.max(existing[0], key.minVersion());
                        existing[1] = (short) Math.min(existing[1], key.maxVersion());
                    }
                }
                // Keep only APIs present in this response
                versionRanges.keySet().retainAll(keysInResponse);
            }
        }

        ApiVersionsResponseData data = new ApiVersionsResponseData();
        ApiVersionsResponseData.ApiVersionCollection apiKeys = new ApiVersionsResponseData.ApiVersionCollection();

        for (Map.Entry<Short, short[]> entry : versionRanges.entrySet()) {
            short[] range = entry.getValue();
            // A crossed pair means no shared version. For example, [0,3] and [5,8] give [5,3], so
            // that API is left out.
            if (range[0] <= range[1]) {
                apiKeys.add(new ApiVersionsResponseData.ApiVersion().setApiKey(entry.getKey()).setMinVersion(range[0]).setMaxVersion(range[1]));
            }
        }

        data.setApiKeys(apiKeys);
        var intersected = new ApiVersionsResponse(data);
        // Applied before caching, so the stored intersection is final. Here mesh stripping happens
        // whether or not the endpoint is mesh-routed.
        ApiVersionsUtils.rewriteApiVersions(intersected);
        ApiVersionsUtils.stripMeshUnsupportedApis(intersected);
        return intersected;
    }

    /**
     * Equality on broker address and version decides perBrokerCache hits, so hits depend on how
     * BrokerAddress defines equality.
     */
    private record BrokerAndVersionKey(BrokerAddress brokerAddress, int version) {}

    /**
     * Retry marker, created only right after a decrement above the oldest version, so the
     * unbounded retry on it ends after finitely many steps.
     */
    private static class UnsupportedVersionException extends RuntimeException {

        UnsupportedVersionException() {
            super("Unsupported API version");
        }
    }
}
