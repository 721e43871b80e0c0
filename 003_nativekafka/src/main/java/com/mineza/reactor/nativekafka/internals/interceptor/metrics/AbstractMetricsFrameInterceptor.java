/*
 * Base for metrics interceptors. At construction it takes the default Micrometer registry that
 * Vert.x reports, and it lets frames through only when that registry exists; subclasses then add
 * their own api key check. commonTags tags meters with the node's application and the principal's
 * name.
 */
package com.mineza.reactor.nativekafka.internals.interceptor.metrics;

import com.mineza.reactor.nativekafka.context.utils.Direction;
import com.mineza.reactor.nativekafka.internals.interceptor.AbstractFrameInterceptor;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.node.api.Node;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.vertx.micrometer.backends.BackendRegistries;

import org.apache.kafka.common.requests.RequestHeader;

public abstract class AbstractMetricsFrameInterceptor extends AbstractFrameInterceptor {

    protected final String APPLICATION_TAG = "application";
    protected final String PRINCIPAL_NAME_TAG = "principal_name";
    protected final MeterRegistry registry;
    protected final Direction direction;
    private final Node node;

    /** For the interceptors that report through the execution context's meters, which need no node. */
    protected AbstractMetricsFrameInterceptor(final Direction direction) {
        this(direction, null);
    }

    protected AbstractMetricsFrameInterceptor(final Direction direction, final Node node) {
        this.direction = direction;
        this.node = node;
        // This may be null, and appliesTo tests for it, so no subclass registers meters against a
        // missing registry.
        this.registry = BackendRegistries.getDefaultNow();
    }

    protected Tags commonTags(final KafkaExecutionContext ctx) {
        // Needs a node, because node.application() is read here; the one-argument constructor
        // leaves node null, so interceptors built with it must not call this.
        return Tags.of(
            Tag.of(APPLICATION_TAG, node.application()),
            Tag.of(PRINCIPAL_NAME_TAG, ctx.principal().getName())
        );
    }

    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        // The header is ignored here; subclasses combine this registry check with their own api
        // key test.
        return registry != null;
    }
}
