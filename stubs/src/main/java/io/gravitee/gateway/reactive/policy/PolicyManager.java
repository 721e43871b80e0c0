// Stand-in for the gateway host's policy manager.
package io.gravitee.gateway.reactive.policy;

public interface PolicyManager {}
