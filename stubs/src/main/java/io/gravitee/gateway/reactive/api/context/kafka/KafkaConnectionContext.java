// Stand-in for the gateway host's context of one native Kafka connection.
package io.gravitee.gateway.reactive.api.context.kafka;

import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import javax.security.auth.callback.Callback;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface KafkaConnectionContext extends NativeExecutionContext {
    KafkaPrincipal principal();

    /** The SASL callbacks of the authentication in progress, for a security policy to answer. */
    Callback[] callbacks();

    /** The SASL mechanism the client chose, null before a handshake. */
    String saslMechanism();

    TopicIdentityRegistry topicIdentityRegistry();
}
