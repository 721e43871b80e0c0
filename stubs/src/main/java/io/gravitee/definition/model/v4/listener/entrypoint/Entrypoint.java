// Stand-in for the gateway host's listener entrypoint: the type of entrypoint connector that serves the listener.
package io.gravitee.definition.model.v4.listener.entrypoint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Entrypoint {

    private String type;
}
