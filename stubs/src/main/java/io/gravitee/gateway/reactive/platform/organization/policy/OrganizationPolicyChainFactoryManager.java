// Stand-in for the gateway host's organization policy chain factory manager (passed through only).
package io.gravitee.gateway.reactive.platform.organization.policy;

public interface OrganizationPolicyChainFactoryManager {}
