// Stand-in for the gateway host's entity resolver: maps a name of some kind to an entity id.
package io.gravitee.gateway.reactive.api.context;

public interface EntityResolver {
    void register(String entityKind, String name, String entityId);

    String resolve(String entityKind, String name);
}
