// Stand-in for the gateway host's base of every policy.
package io.gravitee.gateway.reactive.api.policy;

public interface BasePolicy {
    String id();
}
