// Stand-in for the gateway host's MCP endpoint connector contract (the MCP endpoint plug-in implements it).
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import io.gravitee.gateway.reactive.api.connector.endpoint.BaseEndpointConnector;
import io.reactivex.rxjava3.core.Completable;

public interface McpEndpointSyncConnector extends BaseEndpointConnector {
    /** The id of the endpoint group this connector serves. */
    String endpointGroupId();

    /** Whether the connector can send credentials to its upstream MCP server. */
    boolean supportsUpstreamAuth();

    /** How the upstream is authenticated, or null when it is not. */
    UpstreamAuthDescriptor upstreamAuthDescriptor();

    /** Reads the upstream's capabilities again, authenticated with the given access token. */
    Completable triggerCapabilitiesSyncWithToken(String accessToken);
}
