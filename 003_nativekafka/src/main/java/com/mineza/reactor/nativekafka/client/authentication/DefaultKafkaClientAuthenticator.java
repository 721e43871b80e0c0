package com.mineza.reactor.nativekafka.client.authentication;

import com.mineza.connector.nativekafka.endpoint.configuration.security.Security;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanism;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.SaslMechanismType;
import com.mineza.connector.nativekafka.endpoint.configuration.security.sasl.oauthbearertoken.OauthbearerTokenSaslMechanism;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.internals.nio.NioBridgeSelectionKey;
import com.mineza.reactor.nativekafka.utils.DefaultChannelMetadataRegistry;

import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.channel.ChannelHandlerContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.memory.MemoryPool;
import org.apache.kafka.common.network.ChannelBuilder;
import org.apache.kafka.common.network.ChannelBuilders;
import org.apache.kafka.common.network.KafkaChannel;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;

public class DefaultKafkaClientAuthenticator implements KafkaClientAuthenticator {

    private static final Logger log = NodeLoggerFactory.getLogger(DefaultKafkaClientAuthenticator.class);

    /**
     * Stays null when the method is absent. The invoke in handleException then throws, and the
     * error is ignored.
     */
    private static Method completeCloseOnAuthenticationFailure;

    static {
        try {
            // Kafka does not expose completeCloseOnAuthenticationFailure publicly
            completeCloseOnAuthenticationFailure =
                KafkaChannel.class.getDeclaredMethod("completeCloseOnAuthenticationFailure");
            // Needed because the method is not public.
            completeCloseOnAuthenticationFailure.setAccessible(true);
        } catch (NoSuchMethodException e) {
            log.warn("Unable to introspect Kafka library", e);
        }
    }

    private final ChannelBuilder channelBuilder;
    private final KafkaChannel kafkaChannel;
    private final NioBridgeSelectionKey nioBridgeSelectionKey;
    private final KafkaConnectionContextInternal kafkaConnectionContextInternal;

    @Getter
    private boolean authenticated;

    public DefaultKafkaClientAuthenticator(
        ChannelHandlerContext channelHandlerContext,
        Security security,
        KafkaConnectionContextInternal ctx
    ) {
        var nativeApi = ctx.getComponent(NativeApi.class);
        channelBuilder = createKafkaChannelBuilder(nativeApi, security, ctx);
        nioBridgeSelectionKey = new NioBridgeSelectionKey(channelHandlerContext);
        kafkaChannel =
            channelBuilder.buildChannel(
                "gravitee-reactor-native-kafka-client-" + nativeApi.getId(),
                nioBridgeSelectionKey,
                -1,
                MemoryPool.NONE,
                new DefaultChannelMetadataRegistry()
            );
        kafkaConnectionContextInternal = ctx;
    }

    private static ChannelBuilder createKafkaChannelBuilder(
        NativeApi nativeApi,
        Security security,
        KafkaConnectionContextInternal ctx
    ) {
        // Only PLAINTEXT or SASL_PLAINTEXT are ever chosen here.
        SecurityProtocol securityProtocol = SecurityProtocol.PLAINTEXT;
        ConfigDef configDef = new ConfigDef();
        Map<String, Object> config = new HashMap<>();

        // By default, disable SASL
        String saslMechanismToUse = null;

        if (Objects.nonNull(security)) {
            var sasl = security.getSasl();
            var protocol = security.getProtocol();

            if (
                com.mineza.connector.nativekafka.endpoint.configuration.security.SecurityProtocol.isSasl(protocol) &&
                Objects.nonNull(sasl) &&
                !(sasl.getMechanism().getType() == SaslMechanismType.NONE)
            ) {
                securityProtocol = SecurityProtocol.SASL_PLAINTEXT;

                SaslMechanism saslMechanismFromEndpoint = sasl.getMechanism();
                config = KafkaClientChannelConfigFactory.create(saslMechanismFromEndpoint);

                if (saslMechanismFromEndpoint.getType() == SaslMechanismType.OAUTHBEARER_TOKEN) {
                    // OAUTHBEARER_TOKEN is a gateway type: Kafka only knows the "OAUTHBEARER"
                    // mechanism name.
                    saslMechanismToUse = "OAUTHBEARER";
                    // Binds each backend login to this gateway connection.
                    appendConnectionIdToJaasConfig(config, ctx.id());
                    // Forward the client's SASL extensions to the token callback handler, only when
                    // the mechanism does not configure static extensions.
                    forwardClientSaslExtensionsIfUnset(
                        config,
                        (OauthbearerTokenSaslMechanism) saslMechanismFromEndpoint,
                        ctx
                    );
                } else {
                    saslMechanismToUse = saslMechanismFromEndpoint.getType().getValue();
                }

                // Without the SASL definitions, AbstractConfig would not parse the SASL keys of
                // the map.
                configDef = configDef.withClientSaslSupport();
            }
        }

        var logContext = new LogContext(nativeApi.getName() + " - ");
        // Saved to be restored in the finally, even if building the channel throws.
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        try {
            // Build the channel with the plugin class loader as context class loader
            Thread.currentThread().setContextClassLoader(KafkaClientAuthenticator.class.getClassLoader());

            // Null listener name. The true argument sends a SaslHandshake request before
            // authenticating.
            return ChannelBuilders.clientChannelBuilder(
                securityProtocol,
                JaasContext.Type.CLIENT,
                new AbstractConfig(configDef, config),
                null,
                saslMechanismToUse,
                Time.SYSTEM,
                true,
                logContext
            );
        } finally {
            Thread.currentThread().setContextClassLoader(tccl);
        }
    }

    /**
     * Appends {@code gioConnectionId="<connectionId>";} to the {@code sasl.jaas.config} value of the Kafka client
     * config map, making it unique per gateway connection.
     * <p>The value may be stored as a {@link String} or as a {@link Password} (Kafka wraps password-typed configs);
     * the appended entry respects the original representation and surrounding whitespace or trailing {@code ;} are
     * tolerated.
     */
    public static void appendConnectionIdToJaasConfig(Map<String, Object> config, String connectionId) {
        Object jaasConfig = config.get(SaslConfigs.SASL_JAAS_CONFIG);
        if (jaasConfig == null) {
            return;
        }

        // E.g. 'M required a="b";' with id c1 becomes 'M required a="b" gioConnectionId="c1";'. A
        // blank value becomes 'gioConnectionId="c1";'.
        String jaasConfigValue = (jaasConfig instanceof Password) ? ((Password) jaasConfig).value() : jaasConfig.toString();
        String sanitized = jaasConfigValue.trim();
        // Drop a trailing ';' so we don't render ';;' once our entry is appended.
        if (sanitized.endsWith(";")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        String separator = sanitized.isEmpty() ? "" : " ";
        String updated = sanitized + separator + "gioConnectionId=\"" + connectionId + "\";";

        if (jaasConfig instanceof Password) {
            // Preserve the Password wrapper so redaction in logs is unchanged.
            config.put(SaslConfigs.SASL_JAAS_CONFIG, new Password(updated));
        } else {
            config.put(SaslConfigs.SASL_JAAS_CONFIG, updated);
        }
    }

    /**
     * Forwards the client's SASL extensions, exposed by the {@code ATTR_KAFKA_CLIENT_SASL_EXTENSIONS} internal
     * attribute, to the token callback handler through the {@code gravitee.oauthBearer.saslExtensions} client config
     * entry - but only when the mechanism does not configure static extensions: those take precedence.
     */
    static void forwardClientSaslExtensionsIfUnset(
        Map<String, Object> config,
        OauthbearerTokenSaslMechanism mechanism,
        KafkaConnectionContextInternal ctx
    ) {
        // Static extensions take precedence: never forward client extensions on top of them.
        if (mechanism.getSaslExtensions() != null) {
            return;
        }
        // An empty map is treated like no extensions.
        Map<String, String> clientExtensions = ctx.getInternalAttribute("ATTR_KAFKA_CLIENT_SASL_EXTENSIONS");
        if (clientExtensions != null && !clientExtensions.isEmpty()) {
            config.put("gravitee.oauthBearer.saslExtensions", clientExtensions);
        }
    }

    @Override
    public Completable authenticate(ConnectableFlowable<KafkaFrameImpl> frames, Completable beforeReleaseAuth) {
        // prepare() runs before any client frame is read. Frames are then handled one at a time
        // (prefetch 1), so each SASL step completes before the next frame. takeWhile ends the
        // stream once authenticated, dropping the frame that completed it, and only then does
        // beforeReleaseAuth run.
        return startAuthenticate()
            .andThen(
                Completable.defer(() -> {
                    if (isAuthenticated()) return Completable.complete();
                    return frames
                        .concatMapMaybe(frame -> authenticate(frame), 1)
                        .takeWhile(frame -> !isAuthenticated())
                        .ignoreElements();
                })
            )
            .andThen(beforeReleaseAuth)
            .doOnSubscribe(subscription -> frames.connect());
    }

    private Completable startAuthenticate() {
        // Note: if broker is not authenticated here, the following calls kafkaChannel.prepare() that effectively
        // starts the authentication (which requires to wait for broker response) and returns the channel as NOT ready.
        // On the opposite case, channel is ready.
        if (!kafkaChannel.ready()) {
            kafkaConnectionContextInternal.withLogger(log).debug("Starting authentication to broker");
            return handleAuthenticate(null).ignoreElement();
        } else {
            kafkaConnectionContextInternal.withLogger(log).debug("Authenticated to broker");
            authenticated = true;
            return Completable.complete();
        }
    }

    private Maybe<KafkaFrame> authenticate(KafkaFrame kafkaFrame) {
        if (!kafkaChannel.ready()) {
            // Transmitted frame is to authenticate
            return handleAuthenticate(kafkaFrame);
        }

        return Maybe.just(kafkaFrame);
    }

    private Maybe<KafkaFrame> handleAuthenticate(KafkaFrame kafkaFrame) {
        return Maybe
            .fromCallable(() -> {
                try {
                    if (!kafkaChannel.ready()) {
                        if (kafkaFrame != null) {
                            // The client frame is handed to the selection key before prepare(), so
                            // this step works on it.
                            nioBridgeSelectionKey.provide(kafkaFrame);
                            kafkaConnectionContextInternal.withLogger(log).trace("SASL frame handled");
                        }

                        kafkaChannel.prepare();

                        // If channel can be authenticated, set it this way
                        if (kafkaChannel.ready()) {
                            kafkaConnectionContextInternal.withLogger(log).debug("Authenticated to broker");
                            this.authenticated = true;
                        }
                    }
                } catch (Exception e) {
                    handleException(e);
                }
                // A null frame, on the first call, turns into an empty Maybe.
                return kafkaFrame;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation());
    }

    private void handleException(Exception e) throws KafkaClientAuthenticationException {
        // Only an AuthenticationException closes the channel. Every exception ends up wrapped in a
        // KafkaClientAuthenticationException.
        if (e instanceof AuthenticationException) {
            // If the channel cannot be authenticated, close it to avoid leaking resources
            try {
                completeCloseOnAuthenticationFailure.invoke(kafkaChannel);
            } catch (Exception ignored) {}
        }
        throw new KafkaClientAuthenticationException(e);
    }

    @Override
    public void closeChannel() {
        // The builder is closed even if closing the channel then fails. That IOException is
        // wrapped unchecked.
        channelBuilder.close();
        try {
            kafkaChannel.close();
        } catch (IOException e) {
            throw new KafkaClientChannelCloseException(e);
        }
    }
}
