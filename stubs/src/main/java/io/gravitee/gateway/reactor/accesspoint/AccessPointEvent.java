// Stand-in for the gateway host's access point events: an access point deployed or undeployed (the event's content).
package io.gravitee.gateway.reactor.accesspoint;

public enum AccessPointEvent {
    DEPLOY,
    UNDEPLOY,
}
