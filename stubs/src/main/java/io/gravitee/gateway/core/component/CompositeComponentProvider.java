// Stand-in for the gateway host's component provider (passed through only).
package io.gravitee.gateway.core.component;

public interface CompositeComponentProvider {}
