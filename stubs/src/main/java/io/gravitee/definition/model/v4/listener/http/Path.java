// Stand-in for the gateway host's HTTP listener path.
package io.gravitee.definition.model.v4.listener.http;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Path {

    private String host;
    private String path;
}
