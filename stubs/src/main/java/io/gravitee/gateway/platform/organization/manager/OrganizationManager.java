// Stand-in for the gateway host's organization manager (passed through only).
package io.gravitee.gateway.platform.organization.manager;

public interface OrganizationManager {}
