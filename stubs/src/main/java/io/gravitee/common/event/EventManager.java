// Stand-in for the gateway host's event manager (passed through only).
package io.gravitee.common.event;

public interface EventManager {}
