// Stand-in for the gateway host's v4 native flow: the steps of each native phase.
package io.gravitee.definition.model.v4.nativeapi;

import io.gravitee.definition.model.v4.flow.AbstractFlow;
import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeFlow extends AbstractFlow {

    private List<Step> entrypointConnect = new ArrayList<>();
    private List<Step> interact = new ArrayList<>();
    private List<Step> publish = new ArrayList<>();
    private List<Step> subscribe = new ArrayList<>();
}
