package com.mineza.reactor.nativekafka.context.topicidentity;

import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.reactivex.rxjava3.core.Completable;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.apache.kafka.common.Uuid;

/**
 * A place to ask for the topic identities of ids unknown to the instance.
 */
public interface TopicLookupTarget {
    /** The default scope of a target. */
    String SHARED_SCOPE = "";

    /**
     * Looks the given ids up, handing the identities found to the consumer.
     */
    Completable lookUp(Collection<Uuid> ids, Consumer<List<TopicIdentity>> consumer);

    /**
     * The scope the lookups of this target are remembered under.
     */
    default String scope() {
        // Targets that keep this default share their miss memory with resolutions done without a
        // target.
        return SHARED_SCOPE;
    }
}
