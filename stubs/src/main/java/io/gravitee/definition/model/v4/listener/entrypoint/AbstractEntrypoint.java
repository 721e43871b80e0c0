// Stand-in for the gateway host's listener entrypoint.
package io.gravitee.definition.model.v4.listener.entrypoint;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AbstractEntrypoint {

    private String type;
    private String configuration;
}
