/*
 * Authenticates one Kafka client connection, either anonymously or through a Kafka library SASL
 * server channel, depending on the security types of the API's plans. In SASL mode each incoming
 * frame is handed to a selection-key bridge that the library channel reads from, so the library
 * runs the exchange. authenticate consumes frames from a connectable stream until the client is
 * authenticated, then yields at most one frame to forward. reAuthenticate then handles each later
 * frame, covering SASL re-authentication and session expiry. The authentication flags and
 * principal live in the instance, which serves the single connection context it was created with;
 * closeChannel releases the SASL builder and channel.
 */
package com.mineza.reactor.nativekafka.server.authentication;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.nio.NioBridgeSelectionKey;
import com.mineza.reactor.nativekafka.server.security.KafkaSecurityChain;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.feature.Features;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.message.ApiMessageType;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import com.mineza.reactor.nativekafka.utils.DefaultChannelMetadataRegistry;
import org.apache.kafka.common.network.KafkaChannel;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.record.RecordVersion;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.authenticator.CredentialCache;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.security.token.delegation.internals.DelegationTokenCache;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;

@Slf4j
public class KafkaServerAuthenticator {

    /**
     * -1 stands for no known finalized-feature epoch, consistent with the empty finalized-feature
     * map sent with it.
     */
    private static final long UNKNOWN_FINALIZED_FEATURES_EPOCH = -1;
    /**
     * Builds the ApiVersions answer that the SASL channel gives clients before they authenticate:
     * the APIs of a ZooKeeper-mode broker at the current record version, no throttle and no
     * features. The requested version argument is ignored.
     */
    private static final Function<Short, ApiVersionsResponse> API_VERSIONS_RESPONSE_SUPPLIER = version ->
        new ApiVersionsResponse.Builder()
            .setThrottleTimeMs(0)
            .setApiVersions(ApiVersionsResponse.filterApis(RecordVersion.current(), ApiMessageType.ListenerType.ZK_BROKER, false, false))
            .setSupportedFeatures(Features.emptySupportedFeatures())
            .setFinalizedFeatures(Collections.emptyMap())
            .setFinalizedFeaturesEpoch(UNKNOWN_FINALIZED_FEATURES_EPOCH)
            .setZkMigrationEnabled(true)
            .build();

    /**
     * KafkaChannel's non-public completeCloseOnAuthenticationFailure, made accessible once when
     * the class loads; if the lookup fails it stays null, and handleException then swallows the
     * error from invoking it.
     */
    private static Method completeCloseOnAuthenticationFailure;

    static {
        try {
            completeCloseOnAuthenticationFailure = KafkaChannel.class.getDeclaredMethod("completeCloseOnAuthenticationFailure");
            completeCloseOnAuthenticationFailure.setAccessible(true);
        } catch (NoSuchMethodException e) {
            log.warn("Unable to introspect Kafka library", e);
        }
    }

    /**
     * Both are null unless some plan requires SASL.
     */
    private final ChannelBuilder saslChannelBuilder;
    private final KafkaChannel saslKafkaChannel;
    /**
     * Shared with the SASL channel: a frame must be handed to it before prepare() so that the
     * channel reads that frame.
     */
    private final NioBridgeSelectionKey nioBridgeSelectionKey;
    private final boolean allowSasl;
    private final boolean allowPlaintext;
    private final KafkaSecurityChain kafkaSecurityChain;
    private final KafkaConnectionContextInternal ctx;

    /**
     * Set on the first frame of a key-less API and never reset.
     */
    private boolean plainTextAuthenticated;
    private KafkaPrincipal principal;

    /**
     * True from a permitted SASL re-authentication handshake until reAuthenticate next passes an
     * ordinary frame on a ready channel.
     */
    private boolean reauthStarted;

    private KafkaServerAuthenticator(
        ChannelBuilder saslChannelBuilder,
        KafkaChannel saslKafkaChannel,
        NioBridgeSelectionKey nioBridgeSelectionKey,
        boolean allowSasl,
        boolean allowPlaintext,
        KafkaSecurityChain kafkaSecurityChain,
        KafkaConnectionContextInternal ctx
    ) {
        this.saslChannelBuilder = saslChannelBuilder;
        this.saslKafkaChannel = saslKafkaChannel;
        this.nioBridgeSelectionKey = nioBridgeSelectionKey;
        this.allowSasl = allowSasl;
        this.allowPlaintext = allowPlaintext;
        this.kafkaSecurityChain = kafkaSecurityChain;
        this.ctx = ctx;
    }

    /**
     * Chooses the mode from the plan security types: any key-less plan allows plaintext, and any
     * other type allows SASL. For example, [key-less] gives plaintext only, [api-key, jwt] gives
     * SASL only, and [key-less, jwt] throws IllegalArgumentException. The SASL builder and channel
     * are created only in SASL mode, and the channel is bound to the bridge key.
     */
    public static KafkaServerAuthenticator create(
        ChannelHandlerContext channelContext,
        KafkaSecurityChain kafkaSecurityChain,
        KafkaConnectionContextInternal ctx, KafkaServerChannelConfigFactory kafkaChannelConfigFactory
    ) {
        NativeApi nativeApi = ctx.getComponent(NativeApi.class);
        ChannelBuilder saslChannelBuilder = null;
        KafkaChannel saslKafkaChannel = null;
        NioBridgeSelectionKey nioBridgeSelectionKey = new NioBridgeSelectionKey(channelContext);

        var allowPlaintext = nativeApi
            .getPlans()
            .stream()
            .anyMatch(plan -> plan.getSecurity().getType().equals("key-less"));

        var allowSasl = nativeApi
            .getPlans()
            .stream()
            .anyMatch(plan -> !plan.getSecurity().getType().equals("key-less"));

        if (allowPlaintext && allowSasl) {
            throw new IllegalArgumentException("Plaintext and Sasl authentication cannot be enabled at the same time");
        }

        if (allowSasl) {
            saslChannelBuilder = createKafkaChannelBuilder(nativeApi, kafkaSecurityChain, ctx, kafkaChannelConfigFactory);

            // The channel id includes the API id; -1 leaves the receive size unbounded, and
            // MemoryPool.NONE allocates buffers without pooling.
            saslKafkaChannel =
                saslChannelBuilder.buildChannel(
                    "gravitee-reactor-native-kafka-server-" + nativeApi.getId(),
                    nioBridgeSelectionKey,
                    -1,
                    MemoryPool.NONE,
                    new DefaultChannelMetadataRegistry()
                );
        }

        return new KafkaServerAuthenticator(
            saslChannelBuilder,
            saslKafkaChannel,
            nioBridgeSelectionKey,
            allowSasl,
            allowPlaintext,
            kafkaSecurityChain,
            ctx
        );
    }

    /**
     * Creates a Kafka server-side SASL_PLAINTEXT channel builder from the factory's config map.
     * The credential cache and the delegation-token cache start empty, and the token cache is set
     * up for the two SCRAM mechanisms.
     */
    private static ChannelBuilder createKafkaChannelBuilder(
        NativeApi nativeApi,
        KafkaSecurityChain kafkaSecurityChain,
        KafkaConnectionContextInternal kafkaConnectionContext,
        KafkaServerChannelConfigFactory kafkaChannelConfigFactory
    ) {
        final var listenerName = ListenerName.forSecurityProtocol(SecurityProtocol.SASL_PLAINTEXT);

        final var configDef = new ConfigDef();
        configDef.defaultValues();
        final Map<String, Object> config = kafkaChannelConfigFactory.create(nativeApi, kafkaSecurityChain, kafkaConnectionContext);

        final CredentialCache credentialCache = new CredentialCache();
        final DelegationTokenCache tokenCache = new DelegationTokenCache(
            List.of(ScramMechanism.SCRAM_SHA_256.mechanismName(), ScramMechanism.SCRAM_SHA_512.mechanismName())
        );

        final var time = Time.SYSTEM;
        final var logContext = new LogContext(nativeApi.getName());

        // The context class loader is used to find classes named in the config, such as the login
        // modules in the JAAS strings, so it is pointed at this class's loader while the builder
        // is created and restored in finally even if creation throws.
        final var tccl = Thread.currentThread().getContextClassLoader();
        try {
            // Force TCCL to the current context
            Thread.currentThread().setContextClassLoader(KafkaServerAuthenticator.class.getClassLoader());

            return ChannelBuilders.serverChannelBuilder(
                listenerName,
                false,
                SecurityProtocol.SASL_PLAINTEXT,
                new AbstractConfig(configDef, config),
                credentialCache,
                tokenCache,
                time,
                logContext,
                API_VERSIONS_RESPONSE_SUPPLIER
            );
        } finally {
            // Revert TCCL to its original state
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    /**
     * Each frame is recorded in pendingFrames as it arrives, then handled one at a time. The
     * stream stops after the frame that completes authentication, and the last frame still
     * pending, if any, is emitted. Plaintext example: the first frame F is handled, kept and
     * authenticates, so the result is F. SASL example: handshake H is handled and removed without
     * reaching ready, then authenticate frame A is handled and removed and makes the channel
     * ready, so the deque is empty and the result is empty. Any authentication error fails the
     * returned Maybe.
     */
    public Maybe<KafkaFrameImpl> authenticate(ConnectableFlowable<KafkaFrameImpl> frames) {
        // Kept for the whole subscription; only the thread that runs the stream touches it.
        final ArrayDeque<KafkaFrameImpl> pendingFrames = new ArrayDeque<>();

        // Prefetch 1 keeps SASL frames strictly in order. The connectable source is connected only
        // once the chain is subscribed, so frames arriving before that are not lost.
        return frames
            .doOnNext(pendingFrames::add)
            .concatMapMaybe(this::handleAuthenticate, 1)
            .takeWhile(frame -> {
                // SASL frames are consumed by the authentication; a plaintext frame is kept to be forwarded
                if (!plainTextAuthenticated) {
                    // Plaintext frames are left in the deque so that the authenticating frame is
                    // the one emitted at the end.
                    pendingFrames.remove(frame);
                }
                // takeWhile drops the frame for which this returns false and completes, which ends
                // the consumption of frames for the initial authentication.
                return !isAuthenticated();
            })
            .ignoreElements()
            .andThen(Maybe.fromCallable(() -> pendingFrames.pollLast()))
            .doOnSubscribe(disposable -> frames.connect());
    }

    /**
     * Called for frames after the initial authentication. Plaintext frames pass unchanged. While
     * SASL is not ready, frames belong to the ongoing exchange and are consumed, giving an empty
     * result. A SASL_HANDSHAKE on a ready channel starts re-authentication, whatever the session's age, and
     * is also consumed. Any other frame of an expired session fails.
     */
    public Maybe<KafkaFrameImpl> reAuthenticate(KafkaFrameImpl kafkaFrame) {
        if (plainTextAuthenticated) {
            return Maybe.just(kafkaFrame);
        }

        if (!isAuthenticated()) {
            // The handled frame is discarded: success gives an empty result and failure gives an
            // error.
            return handleSaslAuthenticate(kafkaFrame).ignoreElement().toMaybe();
        }

        if (kafkaFrame.requestHeader().apiKey() == ApiKeys.SASL_HANDSHAKE) {
            // A successful start completes empty, so the handshake frame is not forwarded.
            return handleSaslReAuthenticate(kafkaFrame).toMaybe();
        }

        // As a broker does, a session that outlived its credentials or the re-authentication limit without a new
        // authentication is ended.
        if (saslKafkaChannel.serverAuthenticationSessionExpired(System.nanoTime())) {
            // The error carries the connection context, like the ones from handleException.
            return Maybe.error(new KafkaServerAuthenticationException(new AuthenticationException("SASL session expired"), ctx));
        }

        // Only logs: the first ordinary frame seen on a ready channel after a re-authentication
        // began marks it finished, and the frame still passes.
        if (reauthStarted) {
            reauthStarted = false;
            ApiLog.debug(ctx, log, "SASL re-authentication completed");
        }

        return Maybe.just(kafkaFrame);
    }

    /**
     * In plaintext mode every frame takes the plaintext path. In SASL mode frames pass unchanged
     * once the channel is ready.
     */
    private Maybe<KafkaFrameImpl> handleAuthenticate(KafkaFrameImpl kafkaFrame) {
        if (allowPlaintext) {
            return handlePlainTextAuthenticate(kafkaFrame);
        }

        if (!isAuthenticated()) {
            return handleSaslAuthenticate(kafkaFrame);
        }
        return Maybe.just(kafkaFrame);
    }

    /**
     * In SASL mode this reads the channel's current state rather than a latched flag;
     * reAuthenticate depends on that to route frames of an ongoing exchange.
     */
    public boolean isAuthenticated() {
        return plainTextAuthenticated || saslKafkaChannel.ready();
    }

    private Maybe<KafkaFrameImpl> handlePlainTextAuthenticate(KafkaFrameImpl kafkaFrame) {
        if (!plainTextAuthenticated) {
            if (log.isDebugEnabled()) {
                ApiLog.debug(
                    ctx,
                    log,
                    "[{}_REQUEST] [correlationId:{}] Handling PLAINTEXT frame",
                    kafkaFrame.requestHeader().apiKey(),
                    kafkaFrame.requestCorrelationId()
                );
            }

            // Blocks the calling thread until the security chain completes. A chain error is
            // thrown here, fails the frame stream and leaves plainTextAuthenticated false.
            kafkaSecurityChain.execute(ctx).blockingAwait();

            plainTextAuthenticated = true;
            ctx.principal(KafkaPrincipal.ANONYMOUS);

            ApiLog.debug(
                ctx,
                log,
                "[{}_REQUEST] [correlationId:{}] Authenticated as ANONYMOUS",
                kafkaFrame.requestHeader().apiKey(),
                kafkaFrame.requestCorrelationId()
            );
        }

        return Maybe.just(kafkaFrame);
    }

    private Maybe<KafkaFrameImpl> handleSaslAuthenticate(KafkaFrameImpl kafkaFrame) {
        ApiLog.debug(ctx, log, "Handling SASL frame");

        return Maybe
            .fromCallable(() -> {
                try {
                    // The frame must be in the bridge before prepare(), which reads the client's
                    // bytes through it and advances the SASL exchange by one step.
                    nioBridgeSelectionKey.provide(kafkaFrame);

                    saslKafkaChannel.prepare();

                    // The principal is recorded only when this frame finishes the exchange;
                    // intermediate steps leave it unchanged.
                    if (saslKafkaChannel.ready()) {
                        principal = saslKafkaChannel.principal();
                        ctx.principal(principal);
                        ApiLog.debug(ctx, log, "Authenticated as {}", ctx.principal().getName());
                    }
                    ApiLog.debug(ctx, log, "SASL frame handled");
                } catch (Exception e) {
                    // handleException always throws, so the callable fails and the Maybe errors;
                    // the return below is reached only on success.
                    handleException(e);
                }

                return kafkaFrame;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation());
    }

    private Completable handleSaslReAuthenticate(KafkaFrame kafkaFrame) {
        ApiLog.debug(ctx, log, "Handling SASL re-auth frame");

        return Completable
            .fromAction(() -> {
                try {
                    // The library receives the request body without its size prefix: the buffer
                    // view starts after KafkaFrame.LENGTH_FIELD_SIZE bytes. It returns whether the
                    // channel accepts starting a new authentication now.
                    reauthStarted =
                        saslKafkaChannel.maybeBeginServerReauthentication(
                            new NetworkReceive(saslKafkaChannel.id(), kafkaFrame.all().readerIndex(KafkaFrame.LENGTH_FIELD_SIZE).nioBuffer()),
                            System::nanoTime
                        );
                    if (!reauthStarted) {
                        // A refusal is raised as an AuthenticationException so that
                        // handleException also lets the channel finish its failure handling.
                        throw new AuthenticationException("Re-authentication not permitted");
                    }
                    ApiLog.debug(ctx, log, "SASL re-authentication started");
                } catch (Exception e) {
                    handleException(e);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation());
    }

    /**
     * Logs the reason and always throws a KafkaServerAuthenticationException carrying the
     * connection context. Only for Kafka AuthenticationException does it first invoke the
     * channel's non-public failure-close step, and any error from that invocation is ignored.
     */
    private void handleException(Exception e) throws KafkaServerAuthenticationException {
        ApiLog.info(ctx, log, "Authentication failed, reason [{}]", e.getMessage());

        if (e instanceof AuthenticationException) {
            try {
                completeCloseOnAuthenticationFailure.invoke(saslKafkaChannel);
            } catch (Exception ex) {
                // Cant' do anything...
            }
        }
        throw new KafkaServerAuthenticationException(e, ctx);
    }

    /**
     * Only SASL mode holds library resources; in plaintext mode nothing is closed. An IOException
     * is rethrown unchecked.
     */
    public void closeChannel() {
        try {
            if (allowSasl) {
                this.saslChannelBuilder.close();
                this.saslKafkaChannel.close();
            }
        } catch (IOException e) {
            throw new KafkaServerChannelCloseException(e);
        }
    }
}
