// Stand-in for the gateway host's Kafka listener of a native API.
package io.gravitee.definition.model.v4.nativeapi.kafka;

import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.entrypoint.AbstractEntrypoint;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KafkaListener extends Listener {

    private String host;
    private List<AbstractEntrypoint> entrypoints = new ArrayList<>();

    public KafkaListener() {
        super(ListenerType.KAFKA);
    }
}
