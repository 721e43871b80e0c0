/*
 * Before a Kafka request is proxied, collects the topic ids it carries, keeps the ones the shared
 * registry does not know, and hands them to the registry's resolve along with the connection's
 * lookup target. topicIds picks the ids by API key and version, and delegate casts the wrapped
 * request to the type matching that key. Only connections with a shared registry and the prefetch
 * attribute set do any work, and the wait is bounded so the request is never failed by it.
 */
package com.mineza.reactor.nativekafka.context.topicidentity;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.core.RxHelper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsRequestData;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.ShareAcknowledgeRequestData;
import org.apache.kafka.common.message.ShareFetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.DeleteTopicsRequest;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.ShareAcknowledgeRequest;
import org.apache.kafka.common.requests.ShareFetchRequest;

/**
 * Resolves the topic ids a request carries that are unknown to this instance, before it is proxied.
 */
@CustomLog
public final class TopicIdentityResolver {

    /** Caps the unknown ids resolved for one request. */
    static final int MAX_LOOKUPS_PER_REQUEST = 100;
    /** How long a request waits for its ids to be resolved. */
    static final Duration MAX_WAIT = Duration.ofSeconds(3);

    /**
     * Fetch and DeleteTopics requests below these versions are not read for ids, so topicIds
     * yields nothing for them.
     */
    private static final short FIRST_FETCH_VERSION_BY_ID = 13;
    private static final short FIRST_DELETE_TOPICS_VERSION_BY_ID = 6;

    private TopicIdentityResolver() {}

    /**
     * Looks up the topic ids of the request unknown to the registry, through the shared store and the lookup target
     * of the connection.
     * <p>
     * Never fails, it gives up after {@link #MAX_WAIT}.
     */
    public static Completable resolve(KafkaExecutionContextInternal ctx) {
        // Deferred so the registry, the request's ids and the current Vert.x context are read at
        // subscription time, not when the Completable is built.
        return Completable.defer(() -> {
            final var registry = ctx.connectionContext().topicIdentityRegistry();
            if (!(registry instanceof SharedTopicIdentityRegistry shared) || !SharedTopicIdentityRegistry.sharesOn(ctx.connectionContext())) {
                return Completable.complete();
            }
            // ZERO_UUID and ids already in the registry are dropped, and distinct runs before
            // limit so repeated ids do not use up the cap; with 150 distinct unknown ids only the
            // first 100 are resolved and the rest go on unresolved.
            final var unknown = topicIds(ctx)
                .filter(id -> id != null && !Uuid.ZERO_UUID.equals(id) && shared.findById(id).isEmpty())
                .distinct()
                .limit(MAX_LOOKUPS_PER_REQUEST)
                .toList();
            if (unknown.isEmpty()) {
                return Completable.complete();
            }
            final var connectionContext = ctx.connectionContext();
            // With no target, or a context that is not internal, only the shared store is asked,
            // under the shared scope.
            final var lookup = connectionContext instanceof KafkaConnectionContextInternal c
                ? (TopicLookupTarget) c.getInternalAttribute("ATTR_KAFKA_TOPIC_LOOKUP")
                : null;
            ctx.withLogger(log).debug("Request carries {} topic id(s) unknown to this instance, resolving: {}", unknown.size(), unknown);
            // Captured here because the store and target lookups may complete on other threads.
            final var vertxContext = Vertx.currentContext();
            // On timeout the error is logged and swallowed so the request proceeds; the registry
            // keeps its own subscription to the lookup, so names found later still land in the
            // registry for following requests.
            final var resolution = shared
                .resolve(unknown, lookup)
                .timeout(MAX_WAIT.toMillis(), TimeUnit.MILLISECONDS)
                .doOnError(e -> ctx.withLogger(log).debug("Topic id resolution still running after {}, going on without it", MAX_WAIT))
                .onErrorComplete();
            // Continues on the Vert.x context of the request, if there is one.
            return vertxContext == null
                ? resolution
                : resolution.observeOn(RxHelper.scheduler(io.vertx.rxjava3.core.Context.newInstance(vertxContext)));
        });
    }

    private static Stream<Uuid> topicIds(KafkaExecutionContextInternal ctx) {
        final var header = ctx.request().headerDelegate();
        final var apiKey = header.apiKey();
        final var version = header.apiVersion();
        if (apiKey == ApiKeys.FETCH && version >= FIRST_FETCH_VERSION_BY_ID) {
            final FetchRequest fetch = delegate(ctx);
            return fetch.data().topics().stream().map(FetchRequestData.FetchTopic::topicId);
        }
        // Share fetch and share acknowledge are read for ids at every version.
        if (apiKey == ApiKeys.SHARE_FETCH) {
            final ShareFetchRequest shareFetch = delegate(ctx);
            return shareFetch.data().topics().stream().map(ShareFetchRequestData.FetchTopic::topicId);
        }
        if (apiKey == ApiKeys.SHARE_ACKNOWLEDGE) {
            final ShareAcknowledgeRequest shareAcknowledge = delegate(ctx);
            return shareAcknowledge.data().topics().stream().map(ShareAcknowledgeRequestData.AcknowledgeTopic::topicId);
        }
        // Topics with a name are skipped; only those with a null name are read for their id.
        if (apiKey == ApiKeys.DELETE_TOPICS && version >= FIRST_DELETE_TOPICS_VERSION_BY_ID) {
            final DeleteTopicsRequest deleteTopics = delegate(ctx);
            // Only the topics addressed by id, not by name.
            return deleteTopics
                .data()
                .topics()
                .stream()
                .filter(topic -> topic.name() == null)
                .map(DeleteTopicsRequestData.DeleteTopicState::topicId);
        }
        // Any other request carries no topic ids to resolve.
        return Stream.empty();
    }

    /**
     * Unchecked cast: the caller must have matched the API key to the request type, otherwise the
     * assignment at the call site throws ClassCastException.
     */
    private static <T extends AbstractRequest> T delegate(KafkaExecutionContextInternal ctx) {
        return (T) ctx.request().delegate();
    }
}
