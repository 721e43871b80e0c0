// Stand-in for the gateway host's v4 endpoint group.
package io.gravitee.definition.model.v4.endpointgroup;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EndpointGroup {

    private String name;
    private String type;
    private List<Endpoint> endpoints = new ArrayList<>();
}
