// Stand-in for the gateway host's v4 native API plan.
package io.gravitee.definition.model.v4.nativeapi;

import io.gravitee.definition.model.v4.plan.AbstractPlan;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativePlan extends AbstractPlan {

    private List<NativeFlow> flows = new ArrayList<>();
    private Integer bootstrapPort;
    private Integer brokerRangeStart;
    private Integer brokerRangeEnd;
}
