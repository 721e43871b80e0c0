/*
 * Fetches a Kafka broker's ApiVersions response on behalf of a downstream client and caches it per
 * broker address and requested version for five minutes. On a cache miss,
 * getApiVersionsResponseForDownstream starts from the lower of the client's version and the newest
 * one the Kafka library knows. It opens a fresh connection, and resolveEndpointApiVersions writes
 * one request frame and decodes the first reply. An UNSUPPORTED_VERSION reply, or any other
 * failure while a lower version remains, lowers a shared counter and raises
 * UnsupportedVersionException so the whole attempt is retried. A successful response goes through
 * ApiVersionsUtils.rewriteApiVersions before being cached and returned.
 */
package com.mineza.reactor.nativekafka.internals;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.codec.KafkaCodecApplier;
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

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

public class ApiVersionsService {

    private static final Logger log = NodeLoggerFactory.getLogger(ApiVersionsService.class);

    private final Vertx vertx;
    private final Configuration configuration;

    /**
     * Caffeine's async cache hands concurrent callers with the same key one shared in-flight
     * future, so a single broker lookup serves them all until the entry expires five minutes after
     * being written.
     */
    private final AsyncCache<BrokerAndVersionKey, ApiVersionsResponse> apiVersionsCache = Caffeine
        .newBuilder()
        .expireAfterWrite(5, TimeUnit.MINUTES)
        .buildAsync();

    public ApiVersionsService(final Vertx vertx, final Configuration configuration) {
        this.vertx = vertx;
        this.configuration = configuration;
    }

    /**
     * Retrieve and cache the API versions for this endpoint.
     */
    public Single<ApiVersionsResponse> getApiVersionsResponseForDownstream(
        final short apiVersionRequestVersion,
        final ManagedEndpoint managedKafkaEndpoint
    ) {
        log.trace(
            "Client requested ApiVersions for endpoint {} with version {}",
            managedKafkaEndpoint.endpointName(),
            apiVersionRequestVersion
        );
        // The broker returned by nextBootstrapBroker for this call is part of the key, so each
        // broker and requested version pair gets its own entry.
        final CompletableFuture<ApiVersionsResponse> apiVersionsResponseCompletableFuture = apiVersionsCache.get(
            new BrokerAndVersionKey(managedKafkaEndpoint.nextBootstrapBroker(), apiVersionRequestVersion),
            (key, executor) -> {
                log.trace(
                    "No downstream ApiVersion for endpoint {} with version {} found in cache",
                    managedKafkaEndpoint.endpointName(),
                    apiVersionRequestVersion
                );
                // Example: if a client asks for version 5 and the library's latest is 3, the first
                // request is sent as version 3.
                final int mutualVersion = Math.min(apiVersionRequestVersion, ApiKeys.API_VERSIONS.latestVersion());
                // Mutable and shared by every retry of this lookup; each attempt builds its
                // request inside defer and so reads the current, possibly lowered, value.
                final AtomicInteger version = new AtomicInteger(mutualVersion);

                return Single
                    .defer(() -> {
                        // Each attempt uses a fresh client; on an unsupported version the request is retried with a lower one
                        final NetClient client = NetClientUtils.createNetClient(vertx, configuration, managedKafkaEndpoint);
                        // The ten-second timeout applies to each attempt separately, and doFinally
                        // closes that attempt's client whether it succeeds, fails or is disposed.
                        return resolveEndpointApiVersions(managedKafkaEndpoint, version, client, key.brokerAddress())
                            .timeout(10, TimeUnit.SECONDS)
                            .flatMap(response -> {
                                // At the oldest version an UNSUPPORTED_VERSION reply is not
                                // retried; it takes the else branch and is rewritten and returned
                                // like any other response.
                                if (
                                    Errors.UNSUPPORTED_VERSION.code() == response.data().errorCode() &&
                                    version.get() > ApiKeys.API_VERSIONS.oldestVersion()
                                ) {
                                    version.decrementAndGet();
                                    log.debug(
                                        "Unsupported API version on broker, retry with decremented version {}",
                                        version.get()
                                    );
                                    // This error only signals a retry: the handler below passes it
                                    // through unchanged, and retry then resubscribes the deferred
                                    // attempt with the lowered version.
                                    return Single.error(new UnsupportedVersionException());
                                } else {
                                    ApiVersionsUtils.rewriteApiVersions(response);
                                }
                                return Single.just(response);
                            })
                            .doFinally(client::close);
                    })
                    .onErrorResumeNext(error -> {
                        // Other errors also step the version down while a lower one is still available
                        if (error instanceof UnsupportedVersionException || version.get() <= ApiKeys.API_VERSIONS.oldestVersion()) {
                            return Single.error(error);
                        }
                        // Timeouts and connection failures also lower the version by one, so
                        // retries stop once the oldest version is reached and the original error
                        // then propagates.
                        version.decrementAndGet();
                        log.debug(
                            "Error retrieving API versions (possibly due to connection closed), retry with decremented version {}",
                            version.get()
                        );
                        return Single.error(new UnsupportedVersionException());
                    })
                    .retry(error -> error instanceof UnsupportedVersionException)
                    .doOnSuccess(response ->
                        log.debug(
                            "Successfully retrieved and cached Kafka API versions for endpoint '{}', {}",
                            managedKafkaEndpoint.endpointName(),
                            response.data().toString()
                        )
                    )
                    .subscribeOn(Schedulers.from(executor))
                    .toCompletionStage()
                    .toCompletableFuture();
            }
        );
        // Any error from the loader reaches the caller through this Single.
        return Single.fromCompletionStage(apiVersionsResponseCompletableFuture);
    }

    /**
     * Deferred so the request version is read when each attempt subscribes, not when this method
     * is called.
     */
    private Single<ApiVersionsResponse> resolveEndpointApiVersions(
        final ManagedEndpoint kafkaEndpoint,
        final AtomicInteger requestVersion,
        final NetClient client,
        final BrokerAddress brokerAddress
    ) {
        return Single.defer(() -> {

            final KafkaFrame requestFrame = KafkaRequestFactory.createInitialApiVersionsRequest((short) requestVersion.get());
            final RequestHeader requestHeader = requestFrame.requestHeader();

            return client
                .rxConnect(brokerAddress.port(), brokerAddress.host())
                .flatMap(socket -> {
                    // The Kafka client codec is added to the Netty pipeline before anything is
                    // written, so the reply passes through it and the first buffer emitted is
                    // decoded as the response frame.
                    KafkaCodecApplier.applyForClient(((NetSocketInternal) socket.getDelegate()).channelHandlerContext().pipeline());

                    log.debug(requestHeader.toString());

                    // andThen subscribes to the socket's reads only after the write completes, and
                    // firstOrError takes just one buffer as the reply.
                    return socket
                        .rxWrite(BufferInternal.buffer(requestFrame.all()))
                        .andThen(socket.toFlowable().firstOrError());
                })
                .map(buffer -> {
                    KafkaFrameImpl responseFrame = new KafkaFrameImpl(buffer);
                    // The request header is passed because the response body can only be parsed
                    // knowing the request's API key and version.
                    return (ApiVersionsResponse) responseFrame.responseBody(requestHeader);
                })
                .doOnError(throwable ->
                    log.error("Error retrieving Kafka API versions for endpoint '{}': {}", kafkaEndpoint.endpointName(), throwable.getMessage())
                );
        });
    }

    /**
     * Record equality on both components makes the same broker at different requested versions
     * separate cache entries.
     */
    private record BrokerAndVersionKey(BrokerAddress brokerAddress, int version) {}

    /**
     * Internal marker used only to drive the retry loop; it never carries a broker error code.
     */
    private static class UnsupportedVersionException extends RuntimeException {

        UnsupportedVersionException() {
            super("Unsupported API version");
        }
    }
}
