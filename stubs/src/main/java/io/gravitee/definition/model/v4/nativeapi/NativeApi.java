// Stand-in for the gateway host's v4 native API definition.
package io.gravitee.definition.model.v4.nativeapi;

import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.Listener;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeApi {

    private String id;
    private String name;
    private DefinitionVersion definitionVersion = DefinitionVersion.V4;
    private ApiType type = ApiType.NATIVE;
    private List<Listener> listeners = new ArrayList<>();
    private List<NativeEndpointGroup> endpointGroups = new ArrayList<>();
    private List<NativePlan> plans = new ArrayList<>();
    private List<NativeFlow> flows = new ArrayList<>();
    private NativeAnalytics analytics;
}
