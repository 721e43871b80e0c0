package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.endpoint.DefaultKafkaEndpointManager;
import com.mineza.reactor.nativekafka.endpoint.ManagedEndpoint;
import com.mineza.reactor.nativekafka.internals.ApiVersionsCacheService;
import com.mineza.reactor.nativekafka.utils.ApiVersionsUtils;

import io.gravitee.node.logging.NodeLoggerFactory;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * This interceptor processes {@link ApiVersionsResponse} responses.
 * Its role is to rewrite the API versions advertised to the Kafka Native client.
 */
public class ApiVersionsResponseFrameRewriter extends AbstractResponseFrameRewriter<ApiVersionsResponse> {

    /**
     * Extends the plain rewriter, not the broker-resolving one, because this response carries API
     * versions and no broker addresses.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(ApiVersionsResponseFrameRewriter.class);

    /**
     * Create an {@code ApiVersionResponse} rewriter
     * @param kafkaConnectionContextInternal the client context
     */
    public ApiVersionsResponseFrameRewriter(final KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        super(kafkaConnectionContextInternal);
    }

    @Override
    public boolean appliesTo(final RequestHeader requestHeader) {
        // Applies to every ApiVersions request version; there is no version filter here.
        return requestHeader.apiKey() == ApiKeys.API_VERSIONS;
    }

    @Override
    protected void rewrite(final ApiVersionsResponse apiVersionsResponse) throws NoSuchFieldException, IllegalAccessException {
        // The work is delegated to the utility, and its field-access exceptions are declared so
        // they propagate to the caller.
        ApiVersionsUtils.rewriteApiVersions(apiVersionsResponse);
        // A virtual cluster's broker session advertises no more than its bootstrap does: the
        // intersection of its clusters once known, else at least without the APIs it cannot route.
        ManagedEndpoint endpoint = kafkaConnectionContextInternal.getInternalAttribute(DefaultKafkaEndpointManager.ATTR_INTERNAL_KAFKA_MANAGED_ENDPOINT);
        if (endpoint != null && endpoint.meshRouted()) {
            ApiVersionsResponse intersection = kafkaConnectionContextInternal.getComponent(ApiVersionsCacheService.class)
                .cachedIntersection(endpoint.endpointName());
            if (intersection != null) {
                ApiVersionsUtils.clampToMeshIntersection(apiVersionsResponse, intersection);
            } else {
                ApiVersionsUtils.stripMeshUnsupportedApis(apiVersionsResponse);
            }
        }
    }

}
