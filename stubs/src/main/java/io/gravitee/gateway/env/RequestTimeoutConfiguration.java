// Stand-in for the gateway host's request timeout configuration (passed through only).
package io.gravitee.gateway.env;

public interface RequestTimeoutConfiguration {}
