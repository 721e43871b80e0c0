// Stand-in for the gateway host's reporter service.
package io.gravitee.gateway.report;

public interface ReporterService {
    void report(io.gravitee.reporter.api.Reportable reportable);
}
