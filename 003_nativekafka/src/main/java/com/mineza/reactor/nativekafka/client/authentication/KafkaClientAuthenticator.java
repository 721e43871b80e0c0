package com.mineza.reactor.nativekafka.client.authentication;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.nio.NioBridgeSelectionKey;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.DefaultChannelMetadataRegistry;
import org.apache.kafka.common.network.KafkaChannel;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.SystemTime;

/**
 * Runs Kafka's client-side SASL handshake over a Netty connection, feeding broker frames to a
 * KafkaChannel through NioBridgeSelectionKey.
 */
@Slf4j
public class KafkaClientAuthenticator {

    /**
     * Resolved once by reflection. It stays null if the Kafka library lacks the method;
     * handleException then swallows the resulting invoke error.
     */
    private static Method completeCloseOnAuthenticationFailure;

    static {
        try {
            completeCloseOnAuthenticationFailure =
                KafkaChannel.class.getDeclaredMethod("completeCloseOnAuthenticationFailure");
            completeCloseOnAuthenticationFailure.setAccessible(true);
        } catch (NoSuchMethodException e) {
            log.warn("Unable to introspect Kafka library", e);
        }
    }

    private final ChannelBuilder channelBuilder;
    private final KafkaChannel saslKafkaChannel;
    private final NioBridgeSelectionKey nioBridgeSelectionKey;
    private final KafkaConnectionContextInternal kafkaConnectionContextInternal;

    @Getter
    private boolean authenticated;

    private KafkaClientAuthenticator(
        ChannelBuilder channelBuilder,
        KafkaChannel kafkaChannel,
        NioBridgeSelectionKey nioBridgeSelectionKey,
        KafkaConnectionContextInternal ctx
    ) {
        this.channelBuilder = channelBuilder;
        this.saslKafkaChannel = kafkaChannel;
        this.nioBridgeSelectionKey = nioBridgeSelectionKey;
        this.kafkaConnectionContextInternal = ctx;
    }

    public static KafkaClientAuthenticator create(
        ChannelHandlerContext channelHandlerContext,
        Security security,
        KafkaConnectionContextInternal ctx
    ) {
        NativeApi nativeApi = ctx.getComponent(NativeApi.class);
        ChannelBuilder channelBuilder = createKafkaChannelBuilder(nativeApi, security);

        NioBridgeSelectionKey nioBridgeSelectionKey = new NioBridgeSelectionKey(channelHandlerContext);

        // The -1 sets no limit on receive size.
        KafkaChannel kafkaChannel = channelBuilder.buildChannel(
            "gravitee-reactor-native-kafka-client-" + nativeApi.getId(),
            nioBridgeSelectionKey,
            -1,
            MemoryPool.NONE,
            new DefaultChannelMetadataRegistry()
        );

        return new KafkaClientAuthenticator(channelBuilder, kafkaChannel, nioBridgeSelectionKey, ctx);
    }

    private static ChannelBuilder createKafkaChannelBuilder(NativeApi nativeApi, Security security) {
        // default security protocol
        SecurityProtocol securityProtocol = SecurityProtocol.PLAINTEXT;
        String saslMechanismToUse = null;
        ConfigDef configDef = new ConfigDef();
        Map<String, Object> config = new HashMap<>();

        Security.Sasl sasl = security != null ? security.getSasl() : null;
        com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol authenticationProtocol =
            security != null ? security.getProtocol() : null;
        // SASL is used only for a SASL_PLAINTEXT or SASL_SSL endpoint with a mechanism other than
        // NONE. Anything else falls back to PLAINTEXT with no mechanism and an empty config.
        if (
            (
                authenticationProtocol == com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol.SASL_PLAINTEXT ||
                authenticationProtocol == com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol.SASL_SSL
            ) &&
            sasl != null &&
            sasl.getMechanism().getType() != SaslMechanismType.NONE
        ) {
            // Both SASL_PLAINTEXT and SASL_SSL endpoints get a SASL_PLAINTEXT channel, so this
            // builder never sets up TLS itself.
            securityProtocol = SecurityProtocol.SASL_PLAINTEXT;
            SaslMechanism saslMechanismFromEndpoint = sasl.getMechanism();
            if (saslMechanismFromEndpoint.getType() == SaslMechanismType.OAUTHBEARER_TOKEN) {
                // Kafka has no mechanism named after the custom-token type, so it authenticates as
                // OAUTHBEARER.
                saslMechanismToUse = "OAUTHBEARER";
            } else {
                saslMechanismToUse = saslMechanismFromEndpoint.getType().getValue();
            }
            config = KafkaClientChannelConfigFactory.create(saslMechanismFromEndpoint);
            // Without the SASL client definitions, AbstractConfig would not expose the SASL
            // entries returned by the factory.
            configDef = configDef.withClientSaslSupport();
        }

        SystemTime time = new SystemTime();
        LogContext logContext = new LogContext(nativeApi.getName() + " - ");

        // This is done to make the thread's ContextClassLoader a valid ClassLoader that can load kafka's classes.
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(KafkaClientAuthenticator.class.getClassLoader());
            // A null listener name is passed. The true enables the SaslHandshake request before
            // authentication.
            return ChannelBuilders.clientChannelBuilder(
                securityProtocol,
                JaasContext.Type.CLIENT,
                new AbstractConfig(configDef, config),
                null,
                saslMechanismToUse,
                time,
                true,
                logContext
            );
        } finally {
            // Restores the caller's loader even when building the channel throws.
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    /**
     * Connects the frame source on subscribe. The first step runs with no frame so the client can
     * send its opening request. Completes once the channel is ready, or errors with
     * KafkaClientAuthenticationException.
     */
    public Completable authenticate(ConnectableFlowable<KafkaFrameImpl> frames) {
        return startAuthenticate()
            .andThen(
                Completable.defer(() -> {
                    if (isAuthenticated()) {
                        return Completable.complete();
                    }

                    // A prefetch of 1 keeps frames in order and never feeds the channel
                    // concurrently. takeWhile ends the stream at the frame that completes
                    // authentication.
                    return frames
                        .concatMapMaybe(this::authenticate, 1)
                        .takeWhile(kafkaFrame -> !isAuthenticated())
                        .ignoreElements();
                })
            )
            .doOnSubscribe(ignored -> frames.connect());
    }

    /**
     * A channel that is already ready is marked authenticated without any exchange.
     */
    private Completable startAuthenticate() {
        if (!saslKafkaChannel.ready()) {
            ApiLog.debug(kafkaConnectionContextInternal, log, "Starting authentication to broker");
            return handleAuthenticate(null).ignoreElement();
        } else {
            ApiLog.debug(kafkaConnectionContextInternal, log, "Authenticated to broker");
            authenticated = true;
            return Completable.complete();
        }
    }

    /**
     * Once the channel is ready, frames pass through untouched.
     */
    private Maybe<KafkaFrame> authenticate(KafkaFrame kafkaFrame) {
        if (!saslKafkaChannel.ready()) {
            return handleAuthenticate(kafkaFrame);
        } else {
            return Maybe.just(kafkaFrame);
        }
    }

    /**
     * prepare() may block, so it runs on the io scheduler and results are delivered on
     * computation. Readiness is rechecked because the callable runs later. A null frame yields an
     * empty Maybe.
     */
    private Maybe<KafkaFrame> handleAuthenticate(KafkaFrame kafkaFrame) {
        return Maybe
            .fromCallable(() -> {
                try {
                    if (!saslKafkaChannel.ready()) {
                        if (kafkaFrame != null) {
                            // The frame must reach the bridge before prepare() so the channel can
                            // read it.
                            nioBridgeSelectionKey.provide(kafkaFrame);
                            ApiLog.trace(kafkaConnectionContextInternal, log, "SASL frame handled");
                        }
                        saslKafkaChannel.prepare();
                        if (saslKafkaChannel.ready()) {
                            ApiLog.debug(kafkaConnectionContextInternal, log, "Authenticated to broker");
                            authenticated = true;
                        }
                    }
                } catch (Exception e) {
                    handleException(e);
                }
                return kafkaFrame;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation());
    }

    /**
     * Always throws. On an AuthenticationException it first calls Kafka's private
     * completeCloseOnAuthenticationFailure. Any reflective error, including a null method, is
     * ignored so the original exception still surfaces.
     */
    private void handleException(Exception e) throws KafkaClientAuthenticationException {
        if (e instanceof AuthenticationException) {
            try {
                completeCloseOnAuthenticationFailure.invoke(saslKafkaChannel);
            } catch (Exception skip) {}
        }
        throw new KafkaClientAuthenticationException(e);
    }

    /**
     * Closes the builder before the channel. A channel IOException is rethrown unchecked.
     */
    public void closeChannel() {
        channelBuilder.close();
        try {
            saslKafkaChannel.close();
        } catch (IOException e) {
            throw new KafkaClientChannelCloseException(e);
        }
    }
}
