// Stand-in for the gateway host's deployed native API (the reactable that wraps its definition).
package io.gravitee.gateway.reactive.handlers.api.v4;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeApi {

    private final io.gravitee.definition.model.v4.nativeapi.NativeApi definition;
    private String organizationId;
    private String environmentId;
    private Date deployedAt = new Date();

    public NativeApi(io.gravitee.definition.model.v4.nativeapi.NativeApi definition) {
        this.definition = definition;
    }

    public String getId() {
        return definition.getId();
    }

    public String getName() {
        return definition.getName();
    }
}
