// Stand-in for the gateway host's reportable document (what reporters receive).
package io.gravitee.reporter.api;

public interface Reportable {}
