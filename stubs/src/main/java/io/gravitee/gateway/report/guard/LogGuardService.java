// Stand-in for the gateway host's log guard service (passed through only).
package io.gravitee.gateway.report.guard;

public interface LogGuardService {}
