// Stand-in for the gateway host's deployed v4 API (the reactable that wraps its definition).
package io.gravitee.gateway.reactive.handlers.api.v4;

import io.gravitee.definition.model.DefinitionVersion;
import java.util.Objects;

/**
 * Two instances are equal when their definitions' ids are equal, even with different definitions.
 */
public class Api {

    private final io.gravitee.definition.model.v4.Api definition;

    public Api(io.gravitee.definition.model.v4.Api definition) {
        this.definition = definition;
    }

    public String getId() {
        return definition.getId();
    }

    public DefinitionVersion getDefinitionVersion() {
        return definition.getDefinitionVersion();
    }

    public io.gravitee.definition.model.v4.Api getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Api other && Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
