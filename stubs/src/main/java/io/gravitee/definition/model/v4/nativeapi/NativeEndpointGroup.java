// Stand-in for the gateway host's v4 native endpoint group.
package io.gravitee.definition.model.v4.nativeapi;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeEndpointGroup {

    private String name;
    private String type;
    private String sharedConfiguration;
    private List<NativeEndpoint> endpoints = new ArrayList<>();
}
