// Stand-in for the gateway host's v4 native endpoint; configurations are the connector's JSON text.
package io.gravitee.definition.model.v4.nativeapi;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeEndpoint {

    private String name;
    private String type;
    private String configuration;
    private boolean inheritConfiguration = true;
    private String sharedConfigurationOverride;
}
