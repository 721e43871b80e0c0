// Stand-in for the gateway host's access point manager: the access points of each environment, each change published as an event.
package io.gravitee.gateway.handlers.accesspoint.manager;

import io.gravitee.common.event.EventManager;
import io.gravitee.gateway.reactor.accesspoint.AccessPointEvent;
import io.gravitee.gateway.reactor.accesspoint.ReactableAccessPoint;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultAccessPointManager implements AccessPointManager {

    private final EventManager eventManager;
    private final Map<String, ReactableAccessPoint> accessPoints = new ConcurrentHashMap<>();

    public DefaultAccessPointManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public List<ReactableAccessPoint> getByEnvironmentId(String environmentId) {
        return accessPoints.values().stream().filter(accessPoint -> accessPoint.getEnvironmentId().equals(environmentId)).toList();
    }

    public void register(ReactableAccessPoint accessPoint) {
        accessPoints.put(accessPoint.getId(), accessPoint);
        eventManager.publishEvent(AccessPointEvent.DEPLOY, accessPoint);
    }

    public void unregister(String accessPointId) {
        var accessPoint = accessPoints.remove(accessPointId);
        if (accessPoint != null) {
            eventManager.publishEvent(AccessPointEvent.UNDEPLOY, accessPoint);
        }
    }
}
