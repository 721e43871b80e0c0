/*
 * Relays SASL authentication between an application client and a Kafka broker while watching it.
 * Client requests go to the broker and broker responses go back to the client, and a per-mechanism
 * SaslIntrospector inspects each SaslAuthenticate token and reply. handleRequest records each
 * request's header in shared state so that handleResponse can decode the matching reply. Once the
 * broker accepts the last exchange, the principal is set on the connection context, a PLAIN token
 * is kept for replay, and the caller's hook runs before the success is forwarded. A refused SASL
 * step is answered to the client, then both sockets close and the relay fails with
 * SaslAuthenticationException.
 */
package com.mineza.reactor.nativekafka.client.authentication;

import com.mineza.reactor.nativekafka.context.DefaultKafkaResponse;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.KafkaFrameImpl;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.flowables.ConnectableFlowable;
import io.vertx.core.internal.buffer.BufferInternal;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.security.sasl.SaslException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.message.SaslAuthenticateResponseData;
import org.apache.kafka.common.message.SaslHandshakeResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SaslAuthenticateRequest;
import org.apache.kafka.common.requests.SaslAuthenticateResponse;
import org.apache.kafka.common.requests.SaslHandshakeRequest;
import org.apache.kafka.common.requests.SaslHandshakeResponse;
import org.slf4j.Logger;

public class DelegateSaslKafkaClientAuthenticator implements KafkaClientAuthenticator {
    private static final Logger log = NodeLoggerFactory.getLogger(DelegateSaslKafkaClientAuthenticator.class);
    private final KafkaServerSocket kafkaServerSocket;
    private final NetSocket clientSocket;
    private final KafkaConnectionContextInternal kafkaConnectionContext;
    /**
     * Header of the most recent client request: the request stream writes it and the response
     * stream reads it to classify and decode the broker's reply.
     */
    private RequestHeader requestHeader;
    /**
     * Hook handed to authenticate that must complete before the broker's successful final response
     * is written to the client.
     */
    private Completable beforeCompleteSuccess;
    /**
     * Created fresh for the mechanism named in the client's SASL_HANDSHAKE.
     */
    private SaslIntrospector saslIntrospector;
    private SaslMechanism negotiatedMechanism;
    /**
     * Token of the latest SASL_AUTHENTICATE, overwritten each round, so only the final round's
     * payload is captured for replay.
     */
    private byte[] lastClientAuthBytes;
    @Getter
    private boolean lastSaslExchange;
    /** The correlation id of the last SASL_AUTHENTICATE request: its response ends the relay of the broker's frames. */
    private volatile int lastSaslExchangeCorrelationId;

    public DelegateSaslKafkaClientAuthenticator(KafkaServerSocket kafkaServerSocket, NetSocket clientSocket, KafkaConnectionContextInternal kafkaConnectionContext) {
        this.kafkaServerSocket = kafkaServerSocket;
        this.clientSocket = clientSocket;
        this.kafkaConnectionContext = kafkaConnectionContext;
    }

    @Override
    public Completable authenticate(ConnectableFlowable<KafkaFrameImpl> frames, Completable beforeCompleteSuccess) {
        this.beforeCompleteSuccess = beforeCompleteSuccess;
        // Requests and responses run as two concurrent streams, and each handles one frame at a
        // time. Both stop after lastSaslExchange turns true, the broker's at the response to that
        // last request, whichever thread set the flag first. handleResponse decodes with the most
        // recent request's header, so the client must await each response before sending its next
        // request.
        return Completable.mergeArray(
            Completable.defer(() -> kafkaServerSocket.frameFlow()
                .takeUntil(frame -> lastSaslExchange)
                .concatMapCompletable(this::handleRequest, 1)
            ),
            Completable.defer(() -> frames
                .takeUntil(frame -> lastSaslExchange && frame.responseCorrelationId() == lastSaslExchangeCorrelationId)
                .concatMapCompletable(this::handleResponse, 1)
                .doOnSubscribe(disposable -> frames.connect())
            )
        );
    }

    @Override
    public void closeChannel() {

    }

    /**
     * Deferred so that nothing is written until subscription; the frame's full bytes, header
     * included, go out unchanged.
     */
    private Completable write(NetSocket socket, KafkaFrame kafkaFrame) {
        return Completable.defer(() -> socket.rxWrite(BufferInternal.buffer(kafkaFrame.all())));
    }

    private Completable downstreamWrite(KafkaFrame kafkaFrame) {
        return write(kafkaServerSocket.delegate(), kafkaFrame);
    }

    private Completable upstreamWrite(KafkaFrame kafkaFrame) {
        // Recording the header again on forwarding keeps it matched to the request the broker will
        // answer next.
        requestHeader = kafkaFrame.requestHeader();
        return write(clientSocket, kafkaFrame);
    }

    Completable handleRequest(KafkaFrame kafkaFrame) {
        requestHeader = kafkaFrame.requestHeader();
        // Default outcome: an api key outside the three handled cases reaches the error path with
        // ILLEGAL_SASL_STATE.
        Errors error = Errors.ILLEGAL_SASL_STATE;
        switch (requestHeader.apiKey()) {
            case API_VERSIONS -> {
                return upstreamWrite(kafkaFrame);
            }
            case SASL_HANDSHAKE -> {
                SaslHandshakeRequest handshakeRequest = ((SaslHandshakeRequest) kafkaFrame.requestBody());
                // Lookup is by exact, case-sensitive name. An unknown mechanism gives an empty
                // Optional, orElseThrow then lands in the catch, and the client is answered with
                // UNSUPPORTED_SASL_MECHANISM.
                var saslMechanismType = SaslMechanism.byName(handshakeRequest.data().mechanism());
                try {
                    this.saslIntrospector = saslMechanismType.orElseThrow().createIntrospector();
                    this.negotiatedMechanism = saslMechanismType.get();
                    kafkaConnectionContext.withLogger(log).debug("Using {} sasl mechanism for delegate to broker authentication.", saslMechanismType.get());
                    return upstreamWrite(kafkaFrame);
                } catch (Exception e) {
                    error = Errors.UNSUPPORTED_SASL_MECHANISM;
                    kafkaConnectionContext.withLogger(log).error("Gateway doesn't support {} sasl mechanism for delegate to broker authentication.", handshakeRequest.data().mechanism());
                }
            }
            case SASL_AUTHENTICATE -> {
                SaslAuthenticateRequest authenticateRequest = ((SaslAuthenticateRequest) kafkaFrame.requestBody());
                try {
                    // Recorded before introspection so the response stream knows which broker
                    // reply ends the relay.
                    this.lastSaslExchangeCorrelationId = requestHeader.correlationId();
                    // For PLAIN this is true on the first token, because that mechanism has a
                    // single round trip.
                    this.lastSaslExchange = saslIntrospector.handleRequest(authenticateRequest.data().authBytes());
                    this.lastClientAuthBytes = authenticateRequest.data().authBytes();
                } catch (SaslException e) {
                    error = Errors.SASL_AUTHENTICATION_FAILED;
                    kafkaConnectionContext.withLogger(log).error("Sasl introspection failed: {}", e.getMessage());
                    break;
                }
                return upstreamWrite(kafkaFrame);
            }
        }
        // Copied into an effectively final local so the deferred lambda can capture it. The error
        // reply goes to the application client, then both sockets are closed and the relay fails. A
        // request of no SASL step (a client without SASL) gets no reply: as a broker does, its
        // connection is only closed.
        var finalError = error;
        return Completable.defer(() -> {
            SaslHandshakeResponseData saslHandshakeResponseData = new SaslHandshakeResponseData()
                .setErrorCode(finalError.code());
            SaslHandshakeResponse res = new SaslHandshakeResponse(saslHandshakeResponseData);
            // The reply type follows the failing request: an authenticate failure carries the
            // error message, and anything else gets a handshake response holding only the error
            // code.
            DefaultKafkaResponse errorResponse = requestHeader.apiKey() == ApiKeys.SASL_AUTHENTICATE
                ? new DefaultKafkaResponse(requestHeader, new SaslAuthenticateResponse(new SaslAuthenticateResponseData()
                    .setErrorCode(finalError.code())
                    .setErrorMessage(finalError.message())))
                : new DefaultKafkaResponse(requestHeader, res);
            boolean saslStep = requestHeader.apiKey() == ApiKeys.SASL_HANDSHAKE || requestHeader.apiKey() == ApiKeys.SASL_AUTHENTICATE;
            return (saslStep ? downstreamWrite(errorResponse.frame()) : Completable.complete())
                .andThen(clientSocket.rxClose())
                .andThen(Completable.defer(kafkaServerSocket::close))
                .andThen(Completable.error(new SaslAuthenticationException(finalError.message())));
        });
    }

    Completable handleResponse(KafkaFrame kafkaFrame) {
        // Only SaslAuthenticate replies are inspected; ApiVersions and handshake replies fall
        // through and are forwarded unchanged.
        if (ApiKeys.SASL_AUTHENTICATE.equals(requestHeader.apiKey())) {
            SaslAuthenticateResponse response = (SaslAuthenticateResponse) kafkaFrame.responseBody(requestHeader);
            try {
                this.saslIntrospector.handleResponse(response);
            } catch (SaslException e) {
                // An introspection failure becomes an error inside the broker's own response, so
                // the refusal branch below delivers it to the client.
                response.data().setErrorCode(Errors.ILLEGAL_SASL_STATE.code()).setErrorMessage(e.getMessage());
            }
            if (response.error() != Errors.NONE) {
                return downstreamWrite(new DefaultKafkaResponse(requestHeader, response).frame())
                    .andThen(clientSocket.rxClose())
                    // The server socket closes at once when asked, so only once the refusal is written.
                    .andThen(Completable.defer(kafkaServerSocket::close))
                    .andThen(Completable.error(new SaslAuthenticationException(response.errorMessage())));
            }
            // While the introspector does not report authentication, this reply is an intermediate
            // step and is forwarded as is at the end.
            if (this.saslIntrospector.isAuthenticated()) {
                kafkaConnectionContext.principal(saslIntrospector.getPrincipal());
                kafkaConnectionContext.withLogger(log).debug("Authenticated as {}", saslIntrospector.getPrincipal());
                // Expose the raw client SaslAuthenticate payload so it can be replayed.
                captureReplayableCredentials();
                // The hook runs first, so the client sees success only after it completes; if the
                // hook fails, the success frame is never written.
                return beforeCompleteSuccess.andThen(downstreamWrite(kafkaFrame));
            }
        }
        return downstreamWrite(kafkaFrame);
    }

    /**
     * Captures the client's most recent {@code SaslAuthenticate} payload when
     * the negotiated mechanism is replayable.
     */
    private void captureReplayableCredentials() {
        // Only PLAIN tokens are kept, and an AWS_MSK_IAM exchange stores nothing. The null check
        // covers a success reached with no SaslAuthenticate payload recorded.
        if (negotiatedMechanism == SaslMechanism.PLAIN && lastClientAuthBytes != null) {
            var credentials = new DelegateSaslCredentials(negotiatedMechanism.name, lastClientAuthBytes);
            // The credentials record copies the bytes on construction and redacts them in
            // toString.
            kafkaConnectionContext.setInternalAttribute("ATTR_KAFKA_DELEGATE_SASL_CREDENTIALS", credentials);
        }
    }

    @AllArgsConstructor
    public enum SaslMechanism {
        PLAIN("PLAIN", PlainSaslIntrospector.class),
        AWS_MSK_IAM("AWS_MSK_IAM", AwsMskIamSaslIntrospector.class);

        /**
         * Filled once from the constants in the static block, keyed by protocol name.
         */
        private static final Map<String, SaslMechanism> BY_NAME = new HashMap<>();

        static {
            for (var saslMechanism : SaslMechanism.values()) {
                BY_NAME.put(saslMechanism.name, saslMechanism);
            }
        }

        private final String name;
        private final Class<? extends SaslIntrospector> introspectorClass;

        public static Optional<SaslMechanism> byName(String mechanism) {
            // A null or unknown name gives an empty Optional instead of an exception.
            return Optional.ofNullable(BY_NAME.get(mechanism));
        }

        @SneakyThrows
        public SaslIntrospector createIntrospector() {
            // Reflection on the no-arg constructor yields a new introspector per handshake, so
            // each introspector class needs an accessible no-argument constructor; @SneakyThrows
            // rethrows reflection failures unchecked.
            return this.introspectorClass.getDeclaredConstructor().newInstance();
        }
    }
}
