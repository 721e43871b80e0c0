package com.mineza.reactor.mcp_proxy;

import io.gravitee.gateway.reactive.core.context.MutableExecutionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the credentials a client sent, as they arrived, before the security chain or a policy may
 * take them off the request.
 */
class ClientCredentialSnapshot {

    /** Internal attribute holding the credential values by header or query parameter name. */
    static final String ATTR_INTERNAL_CLIENT_CREDENTIALS = "mcp.client.credentials";

    private final ClientCredentialNames names;

    ClientCredentialSnapshot(ClientCredentialNames names) {
        this.names = names;
    }

    /** A header wins over a query parameter of the same name. */
    void record(MutableExecutionContext ctx) {
        Map<String, String> credentials = new HashMap<>();
        for (String name : names.headers()) {
            String value = ctx.request().headers().get(name);
            if (value != null) {
                credentials.put(name, value);
            }
        }
        for (String name : names.queryParameters()) {
            String value = ctx.request().parameters().getFirst(name);
            if (value != null) {
                credentials.putIfAbsent(name, value);
            }
        }
        ctx.setInternalAttribute(ATTR_INTERNAL_CLIENT_CREDENTIALS, Map.copyOf(credentials));
    }
}
