package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.errors.SecurityDisabledException;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.slf4j.Logger;

/**
 * Answers {@link ApiKeys#DESCRIBE_ACLS}, {@link ApiKeys#CREATE_ACLS} and {@link ApiKeys#DELETE_ACLS}
 * itself and never forwards them: the ACLs of one backend do not hold for the virtual cluster, so
 * every request gets {@code SECURITY_DISABLED}, as from a broker with no authorizer.
 */
public class AclRefusalRouter {

    private static final Logger log = NodeLoggerFactory.getLogger(AclRefusalRouter.class);

    static final String REFUSAL_MESSAGE = "ACLs are not managed through the virtual cluster";

    public Completable handle(KafkaExecutionContextInternal execCtx, KafkaServerSocket client, KafkaFrame request) {
        return Completable.defer(() -> {
            final AbstractRequest body = request.requestBody();
            execCtx.withLogger(log).debug("Refusing {} on the virtual cluster", body.apiKey());
            // The request's own error response gives the error to every entry the request holds.
            final var response = body.getErrorResponse(new SecurityDisabledException(REFUSAL_MESSAGE));
            return RouterFrames.writeResponse(execCtx, client, request.requestHeader(), response.data());
        });
    }
}
