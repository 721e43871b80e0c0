// Stand-in for the gateway host's HTTP listener of a v4 API.
package io.gravitee.definition.model.v4.listener.http;

import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HttpListener extends Listener {

    private List<Path> paths = new ArrayList<>();
    private List<Entrypoint> entrypoints = new ArrayList<>();

    public HttpListener() {
        super(ListenerType.HTTP);
    }
}
