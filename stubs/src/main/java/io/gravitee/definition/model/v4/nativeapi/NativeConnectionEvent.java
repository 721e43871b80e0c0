// Stand-in for the gateway host's native connection events that analytics may report.
package io.gravitee.definition.model.v4.nativeapi;

import java.util.EnumSet;
import java.util.Set;

public enum NativeConnectionEvent {
    CONNECTED,
    DISCONNECTED,
    ERROR;

    public static final Set<NativeConnectionEvent> LEGACY_DEFAULTS = EnumSet.allOf(NativeConnectionEvent.class);
}
