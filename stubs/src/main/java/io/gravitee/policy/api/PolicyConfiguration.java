// Stand-in for the gateway host's policy configuration.
package io.gravitee.policy.api;

public interface PolicyConfiguration {}
