// Stand-in for the gateway host's v4 endpoint; its configuration is the connector's JSON text.
package io.gravitee.definition.model.v4.endpointgroup;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Endpoint {

    private String name;
    private String type;
    private String configuration;
}
