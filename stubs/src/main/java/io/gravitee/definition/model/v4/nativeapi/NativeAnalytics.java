// Stand-in for the gateway host's native API analytics settings.
package io.gravitee.definition.model.v4.nativeapi;

import java.util.Set;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NativeAnalytics {

    private boolean reporterMetricsEnabled;
    private Set<NativeConnectionEvent> connectionEvents;

    /** The connection events to report: the ones set, else the legacy defaults. */
    public Set<NativeConnectionEvent> effectiveConnectionEvents() {
        return connectionEvents != null ? connectionEvents : NativeConnectionEvent.LEGACY_DEFAULTS;
    }
}
