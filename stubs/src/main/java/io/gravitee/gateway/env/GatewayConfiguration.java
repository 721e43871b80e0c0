// Stand-in for the gateway host's gateway configuration (passed through only).
package io.gravitee.gateway.env;

public interface GatewayConfiguration {}
